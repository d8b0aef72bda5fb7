package com.priletec.elasticsearch.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TreeMap;

import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.priletec.elasticsearch.ElasticSearchClient;
import com.priletec.elasticsearch.LocalNode;

public class TransformTest {
	private static final String MODEL = "src/test/resources/model.xml";
	private static Node node;
	private static Connection db;
	private static ElasticSearchClient client = new ElasticSearchClient();
	private static Transform transform = new Transform(client);

	@BeforeClass
	public static void start() throws Exception {
		node = LocalNode.start("127.0.0.1", 9351, "transform");
		client.setClusterName("transform");
		client.addNode("127.0.0.1", 9351);
		client.init();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database, with the tables created by the tests,
		// alive until the JVM exits. Without it the database would be dropped when its last
		// connection closed.
		db = DriverManager.getConnection("jdbc:h2:mem:transform;DB_CLOSE_DELAY=-1", "sa", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		db.close();
		client.close();
		node.close();
	}

	private static String mapping(String index, String type) throws Exception {
		// The expected strings in the tests match the toString order of the map that the mapping
		// API returns.
		return client.getIndicesAdminClient().prepareGetMappings(index).get().getMappings().get(index).get(type).sourceAsMap().toString();
	}

	private static String indicesOf(String alias) {
		return client.getIndicesAdminClient().prepareGetAliases(alias).get().getAliases().keys().toString();
	}

	private static long count(String alias) {
		client.getIndicesAdminClient().prepareRefresh(alias).get();
		// The refresh makes the documents just imported countable. Size 0 asks for only the hit
		// total, and the count goes through the node's own client rather than the client under
		// test.
		return node.client().prepareSearch(alias).setSize(0).get().getHits().getTotalHits();
	}

	@Test
	public void conceptBecomesAliasedIndexWithMapping() throws Exception {
		// The field names are given in mixed case, and the mapping holds them upper-cased. The key
		// relations ORDER_ID and LINE are also in _source although they are not listed.
		String index = transform.conceptToElasticSearchIndice(MODEL, "Item", "items", "title,PRICE,qty,Sold");
		// The index name is the concept name in lower case, an underscore, and an id of lower-case
		// letters and digits.
		assertTrue(index.matches("item_[a-z0-9]+"));
		assertEquals("[" + index + "]", indicesOf("items"));
		assertEquals("1", client.getIndicesAdminClient().prepareGetSettings(index).get().getSetting(index, "index.number_of_shards"));
		assertEquals("{_all={enabled=true, store=true}, _source={includes=[ORDER_ID, LINE, TITLE, PRICE, QTY, SOLD]}, properties={"
				+ "LINE={type=integer, include_in_all=false}, ORDER_ID={type=keyword, include_in_all=false}, "
				+ "PRICE={type=double, include_in_all=false}, QTY={type=integer, include_in_all=false}, "
				+ "SOLD={type=date, include_in_all=false, format=yyyy-MM-dd HH:mm:ss}, "
				+ "TITLE={type=text, store=true, analyzer=whitespace, include_in_all=false}}}", mapping(index, "Item"));

		// With no alias and no fields, the alias is the concept name, _all is disabled, and only
		// the key ID is in _source.
		String tags = transform.conceptToElasticSearchIndice(MODEL, "Tag", null, null);
		assertEquals("[" + tags + "]", indicesOf("Tag"));
		assertEquals("{_all={enabled=false}, _source={includes=[ID]}, properties={ID={type=keyword, include_in_all=false}}}", mapping(tags, "Tag"));
	}

	@Test
	public void secondIndexTakesTheAliasAndDeletesTheFirst() throws Exception {
		// Creating a second index under the same alias should move the alias to the new index and
		// delete the first index.
		String first = transform.conceptToElasticSearchIndice(MODEL, "Tag", "moved", null);
		String second = transform.conceptToElasticSearchIndice(MODEL, "Tag", "moved", null);
		assertEquals("[" + second + "]", indicesOf("moved"));
		assertFalse(client.getIndicesAdminClient().prepareExists(first).get().isExists());
	}

	@Test
	public void importUpsertsRowsUnderIdsOfSortedKeys() throws Exception {
		Statement s = db.createStatement();
		s.execute("CREATE TABLE ITEM(ORDER_ID VARCHAR(9), LINE INT, NAME VARCHAR(9), PRICE DECIMAL(9,2), QTY INT,"
				+ " SOLD TIMESTAMP, NOTE CLOB, PICTURE BLOB, ACTIVE INT)");
		s.execute("INSERT INTO ITEM VALUES ('A', 1, 'pen', 1.50, 3, '2026-01-02 03:04:05', 'a long note', X'c3a9', 2),"
				+ " ('A', 2, 'ink', 2, 1, NULL, NULL, NULL, 0), ('B', 1, 'pad', 0.25, 5, NULL, NULL, NULL, NULL)");
		String index = transform.conceptToElasticSearchIndice(MODEL, "Item", "rows", "title,price,qty,sold,note,picture,active");
		String sql = "SELECT ORDER_ID, LINE, NAME AS TITLE, PRICE, QTY, SOLD, NOTE, PICTURE, ACTIVE FROM ITEM";
		transform.importDataToElasticSearch(MODEL, "Item", sql, "rows");
		// The second import, after this update, must overwrite the existing documents rather than
		// add new ones, so the count stays at 3 with QTY 9 for B.
		s.execute("UPDATE ITEM SET QTY = 9 WHERE ORDER_ID = 'B'");
		transform.importDataToElasticSearch(MODEL, "Item", sql, "rows");

		assertEquals(3, count("rows"));
		// The id "1,A" joins the key values LINE then ORDER_ID, names in alphabetical order, with
		// a comma. ACTIVE 2 becomes true, and a NULL ACTIVE becomes false. PRICE keeps its two
		// decimals, and the CLOB and BLOB columns come back as text.
		assertEquals("{ACTIVE=true, LINE=1, NOTE=a long note, ORDER_ID=A, PICTURE=\u00e9, PRICE=1.50, QTY=3, SOLD=2026-01-02 03:04:05, TITLE=pen}",
				new TreeMap<String, Object>(node.client().prepareGet(index, "Item", "1,A").get().getSource()).toString());
		assertEquals("{ACTIVE=false, LINE=1, NOTE=null, ORDER_ID=B, PICTURE=null, PRICE=0.25, QTY=9, SOLD=null, TITLE=pad}",
				new TreeMap<String, Object>(node.client().prepareGet(index, "Item", "1,B").get().getSource()).toString());
	}

	@Test
	public void importWithoutAliasWritesNothing() {
		// No index or alias named "nowhere" was created. The check shows that the import did not
		// write there, since a write to a missing index would create that index in Elasticsearch
		// by default.
		transform.importDataToElasticSearch(MODEL, "Tag", "SELECT 'x' AS ID", "nowhere");
		assertFalse(client.getIndicesAdminClient().prepareExists("nowhere").get().isExists());
	}

	@Test
	public void importSendsAllRowsInBulksOf200() throws Exception {
		// 450 rows are 200 + 200 + 50, so the count of 450 shows that the last, partial bulk is
		// sent as well.
		db.createStatement().execute("CREATE TABLE TAG AS SELECT X ID FROM SYSTEM_RANGE(1, 450)");
		transform.conceptToElasticSearchIndice(MODEL, "Tag", "many", null);
		transform.importDataToElasticSearch(MODEL, "Tag", "SELECT ID FROM TAG", "many");
		assertEquals(450, count("many"));
	}
}
