package com.priletec.elasticsearch;

import java.net.InetAddress;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

import com.priletec.elasticsearch.model.Transform;

/**
 * Creates an index for the Order concept of example/model.xml on the local node of
 * example/elasticsearch.xml, imports the rows of example/shop.sql and prints what the alias holds.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ElasticSearchClient client = new ElasticSearchClient();
		client.init("example/elasticsearch.xml");
		Transform transform = new Transform(client);
		String index = transform.conceptToElasticSearchIndice("example/model.xml", "Order", "orders", "customer,amount,created,paid");
		transform.importDataToElasticSearch("example/model.xml", "Order", "SELECT ID, CUSTOMER, AMOUNT, CREATED, PAID FROM ORDERS", "orders");
		// The refresh makes the new documents visible to the search that follows; without it the
		// search may find none.
		client.getIndicesAdminClient().prepareRefresh(index).get();
		client.close();

		TransportClient reader = new PreBuiltTransportClient(Settings.builder().put("cluster.name", "demo").build());
		reader.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName("127.0.0.1"), 9300));
		System.out.println("alias orders -> " + index);
		// The search goes through the alias, which points to the index returned above.
		// Elasticsearch returns at most 10 hits by default, so larger tables print only part of
		// their rows.
		for (SearchHit hit : reader.prepareSearch("orders").get().getHits()) {
			System.out.println(hit.getId() + " " + hit.getSourceAsString());
		}
		reader.close();
	}
}
