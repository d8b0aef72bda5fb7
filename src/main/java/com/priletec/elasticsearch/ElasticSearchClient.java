/*
 * Manages the Elasticsearch transport client and the list of nodes it connects to. Nodes come from
 * addNode calls or from an XML file read by init(configFile), which replaces the list. init()
 * turns the cluster name into client settings and builds a new client on the current node list,
 * closing any earlier one. The admin clients and request builders it hands out come from that
 * client, so init must run before they are used.
 */
package com.priletec.elasticsearch;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.ClusterAdminClient;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class ElasticSearchClient {
	private static final Logger logger = Logger.getLogger(ElasticSearchClient.class);
	private static final String setting_cluster_name = "cluster.name";
	private static final String setting_client_transport_ignore_cluster_name = "client.transport.ignore_cluster_name";

	/**
	 * Read only when a client is built, so nodes added after init take effect only at the next
	 * init call.
	 */
	private List<InetSocketTransportAddress> nodes = new ArrayList<InetSocketTransportAddress>();
	private TransportClient client;
	private ClusterAdminClient clusterClient;
	private IndicesAdminClient indicesClient;
	private String clusterName;

	public static byte[] ipToBytesByReg(String ipAddr) {
		byte[] ret = new byte[4];
		try {
			String[] ipArr = ipAddr.split("\\.");
			ret[0] = (byte) (Integer.parseInt(ipArr[0]) & 0xFF);
			ret[1] = (byte) (Integer.parseInt(ipArr[1]) & 0xFF);
			ret[2] = (byte) (Integer.parseInt(ipArr[2]) & 0xFF);
			ret[3] = (byte) (Integer.parseInt(ipArr[3]) & 0xFF);
			return ret;
		} catch (Exception e) {
			throw new IllegalArgumentException(ipAddr + " is invalid IP");
		}
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String gettClusterName() {
		return clusterName;
	}

	/**
	 * Only appends to the list; no connection is made until init builds the client.
	 */
	public void addNode(String host, int port) throws UnknownHostException {
		nodes.add(new InetSocketTransportAddress(InetAddress.getByName(host), port));
	}

	public void addNode(byte[] ip, int port) throws UnknownHostException {
		nodes.add(new InetSocketTransportAddress(InetAddress.getByAddress(ip), port));
	}

	/**
	 * Expects a root element whose children are clusterName and node entries; any other child
	 * names are ignored.
	 */
	public void init(String configFile) throws DocumentException {
		// Addresses from earlier addNode calls are dropped here, but a cluster name set before
		// stays unless the file has a clusterName element.
		nodes.clear();
		SAXReader r = new SAXReader();
		Document doc = r.read(new File(configFile));

		List<Element> elements = doc.getRootElement().elements();

		for (Element e : elements) {
			if (e.getName().equals("clusterName")) {
				this.setClusterName(e.getText());
			} else if (e.getName().equals("node")) {
				String ipText = e.elementText("ip");
				String host = e.elementText("host");
				String portText = e.elementText("port");
				try {
					// A non-blank host wins over ip; ip is parsed only when host is missing or
					// blank.
					if (host != null && host.trim().length() > 0) {
						nodes.add(new InetSocketTransportAddress(InetAddress.getByName(host), Integer.parseInt(portText)));
					} else {
						nodes.add(new InetSocketTransportAddress(InetAddress.getByAddress(ipToBytesByReg(ipText)), Integer.parseInt(portText)));
					}
				} catch (Exception err) {
					logger.warn(String.format("加载ElasticSearch Transport失败,ip:%s host:%s port:%s", ipText, host, portText));
				}
			}
		}

		init();
	}

	public void init() {
		Settings settings = buildSettings();
		init(settings);
	}

	/**
	 * Sniffing lets the client find further cluster nodes from the ones given, and nodes are
	 * pinged and sampled every 30 seconds.
	 */
	private Settings buildSettings() {
		Settings.Builder b = Settings.builder();
		b.put("client.transport.sniff", true);// 启用嗅探
		b.put("client.transport.ping_timeout", "30s");// 节点采样ping时间
		b.put("client.transport.nodes_sampler_interval", "30s");// 节点采样间隔
		// With no cluster name the client skips the cluster-name check instead of sending an empty
		// name.
		if (this.gettClusterName() == null || this.gettClusterName().trim().length() == 0) {
			b.put(setting_client_transport_ignore_cluster_name, true);
		} else {
			b.put(setting_cluster_name, this.gettClusterName());
		}

		return b.build();
	}

	private void init(Settings settings) {
		// The old client is closed before being replaced so its connections do not remain open.
		if (this.client != null) {
			this.client.close();
		}

		this.client = new PreBuiltTransportClient(settings);

		for (InetSocketTransportAddress i : nodes) {
			this.client.addTransportAddress(i);
		}

		// The admin clients are cached per client and are null until the first init.
		this.clusterClient = this.client.admin().cluster();
		this.indicesClient = this.client.admin().indices();
	}

	public void close() {
		if (this.client != null) {
			this.client.close();
		}
	}

	public IndicesAdminClient getIndicesAdminClient() {
		return this.indicesClient;
	}

	public ClusterAdminClient getClusterAdminClient() {
		return this.clusterClient;
	}

	/**
	 * Delegates to the current client, so calling it before init fails on a null client.
	 */
	public UpdateRequestBuilder prepareUpdate(String index, String type, String id) {
		return this.client.prepareUpdate(index, type, id);
	}

	public BulkRequestBuilder prepareBulk() {
		return this.client.prepareBulk();
	}
}
