package com.priletec.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ElasticSearchClientTest {
	private static Node node;

	@BeforeClass
	public static void startNode() throws Exception {
		node = LocalNode.start("127.0.0.200", 9350, "test");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		node.close();
	}

	private static String clusterOf(ElasticSearchClient client) {
		return client.getClusterAdminClient().prepareHealth().get().getClusterName();
	}

	@Test
	public void initFromConfigSkipsNodesThatDoNotParse() throws Exception {
		// The "target" folder must already exist here; LocalNode.start creates it in startNode,
		// which runs before any test.
		File config = File.createTempFile("elasticsearch", ".xml", new File("target"));
		// The first two entries hold an IP address or a port that does not parse and the third is
		// valid. The test expects init to pass over the bad entries and connect through the third.
		Files.write(config.toPath(), ("<elasticsearch><clusterName>test</clusterName>"
				+ "<node><ip>127.0.0.x</ip><host></host><port>9350</port></node>"
				+ "<node><ip></ip><host>127.0.0.200</host><port>x</port></node>"
				+ "<node><ip>127.0.0.200</ip><port>9350</port></node></elasticsearch>").getBytes(StandardCharsets.UTF_8));
		ElasticSearchClient client = new ElasticSearchClient();
		client.init(config.getPath());
		assertEquals("test", clusterOf(client));
		// Creating an index and upserting a document through a bulk request shows that the
		// connection can write, not only read cluster health.
		assertTrue(client.getIndicesAdminClient().prepareCreate("config").get().isAcknowledged());
		assertFalse(client.prepareBulk().add(client.prepareUpdate("config", "doc", "1").setDoc("A", 1).setDocAsUpsert(true)).get().hasFailures());
		client.close();
	}

	@Test
	public void initFromNodesSetInCode() throws Exception {
		ElasticSearchClient client = new ElasticSearchClient();
		client.setClusterName("test");
		client.addNode("127.0.0.200", 9350);
		// The same address is added twice, once as text and once as the bytes from ipToBytesByReg.
		client.addNode(ElasticSearchClient.ipToBytesByReg("127.0.0.200"), 9350);
		client.init();
		assertEquals("test", clusterOf(client));
		client.close();

		// A second init after close is expected to connect again with the nodes already added.
		client.init();
		assertEquals("test", clusterOf(client));
		client.close();
	}

	@Test
	public void clusterNameDecidesWhichNodesAreReached() throws Exception {
		ElasticSearchClient client = new ElasticSearchClient();
		client.addNode(ElasticSearchClient.ipToBytesByReg("127.0.0.200"), 9350);
		// No cluster name is set here, yet the test expects this client to reach cluster "test".
		client.init();
		assertEquals("test", clusterOf(client));

		// The node's cluster is "test", so after a re-init under "other" the test expects that no
		// node can be used.
		client.setClusterName("other");
		client.init();
		try {
			clusterOf(client);
			throw new AssertionError("a cluster of another name was reached");
		} catch (NoNodeAvailableException expected) {
		}
		client.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void ipWithoutFourPartsIsRejected() {
		// "1.2.3" has only three parts.
		ElasticSearchClient.ipToBytesByReg("1.2.3");
	}
}
