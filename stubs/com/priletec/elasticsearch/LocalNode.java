/*
 * Stand-in for an Elasticsearch 5.6 cluster: one node on this machine, from the server jar that the
 * transport client brings, with its data in a new folder under target/.
 */
package com.priletec.elasticsearch;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class LocalNode extends Node {
	private LocalNode(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
	}

	public static Node start(String host, int port, String clusterName) throws Exception {
		Files.createDirectories(Paths.get("target"));
		Settings settings = Settings.builder().put("transport.type", "netty4").put("http.enabled", false)
				.put("discovery.type", "single-node").put("network.host", host).put("transport.tcp.port", port)
				.put("cluster.name", clusterName).put("path.home", Files.createTempDirectory(Paths.get("target"), "es").toString())
				.build();
		return new LocalNode(settings).start();
	}

	/** Arguments: port (9300), cluster name (elasticsearch) and host (127.0.0.1). */
	public static void main(String[] args) throws Exception {
		start(args.length > 2 ? args[2] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 9300, args.length > 1 ? args[1] : "elasticsearch");
		System.out.println("node started");
		Thread.currentThread().join();
	}
}
