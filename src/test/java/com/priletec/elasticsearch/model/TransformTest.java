package com.priletec.elasticsearch.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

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
		db = DriverManager.getConnection("jdbc:h2:mem:transform;DB_CLOSE_DELAY=-1", "sa", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		db.close();
		client.close();
		node.close();
	}

	private static String mapping(String index, String type) throws Exception {
		return client.getIndicesAdminClient().prepareGetMappings(index).get().getMappings().get(index).get(type).sourceAsMap().toString();
	}

	private static String indicesOf(String alias) {
		return client.getIndicesAdminClient().prepareGetAliases(alias).get().getAliases().keys().toString();
	}


	@Test
	public void conceptBecomesAliasedIndexWithMapping() throws Exception {
		String index = transform.conceptToElasticSearchIndice(MODEL, "Item", "items", "title,PRICE,qty,Sold");
		assertEquals(true, index.matches("item_[a-z0-9]+"));
		assertEquals("[" + index + "]", indicesOf("items"));
		assertEquals("1", client.getIndicesAdminClient().prepareGetSettings(index).get().getSetting(index, "index.number_of_shards"));
		assertEquals("{_all={enabled=true, store=true}, _source={includes=[ORDER_ID, LINE, TITLE, PRICE, QTY, SOLD]}, properties={"
				+ "LINE={type=integer, include_in_all=false}, ORDER_ID={type=keyword, include_in_all=false}, "
				+ "PRICE={type=double, include_in_all=false}, QTY={type=integer, include_in_all=false}, "
				+ "SOLD={type=date, include_in_all=false, format=yyyy-MM-dd HH:mm:ss}, "
				+ "TITLE={type=text, store=true, analyzer=whitespace, include_in_all=false}}}", mapping(index, "Item"));

		String tags = transform.conceptToElasticSearchIndice(MODEL, "Tag", null, null);
		assertEquals("[" + tags + "]", indicesOf("Tag"));
		assertEquals("{_all={enabled=false}, _source={includes=[ID]}, properties={ID={type=keyword, include_in_all=false}}}", mapping(tags, "Tag"));
	}

	@Test
	public void secondIndexTakesTheAliasAndDeletesTheFirst() throws Exception {
		String first = transform.conceptToElasticSearchIndice(MODEL, "Tag", "moved", null);
		String second = transform.conceptToElasticSearchIndice(MODEL, "Tag", "moved", null);
		assertEquals("[" + second + "]", indicesOf("moved"));
		assertFalse(client.getIndicesAdminClient().prepareExists(first).get().isExists());
	}
}
