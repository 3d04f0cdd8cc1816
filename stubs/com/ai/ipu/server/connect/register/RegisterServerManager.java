package com.ai.ipu.server.connect.register;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.impl.AbstractNettyServer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cluster registry, which lives on other machines: records and logs host:port.
 */
public class RegisterServerManager {
	private static final ILogger log = IpuLoggerFactory.createLogger(RegisterServerManager.class);
	private static final Set<String> servers = ConcurrentHashMap.newKeySet();

	public static void register(AbstractNettyServer server, String host) {
		String address = host + ":" + server.getPort();
		servers.add(address);
		log.info("集群注册服务:" + address);
	}

}
