package com.ai.ipu.server.connect.router;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the cluster route store: an in-memory route table, logged.
 */
public class ServerRouteManager {
	private static final ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);
	private static final ConcurrentMap<String, RouteEntity> routes = new ConcurrentHashMap<String, RouteEntity>();

	public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
		routes.put(clientId, routeEntity);
		log.info("注册路由:" + routeEntity);
		return true;
	}

	public static void unregisterRouteServer(String clientId) {
		log.info("注销路由:" + routes.remove(clientId));
	}

	public static RouteEntity getRouteServer(String clientId) {
		return routes.get(clientId);
	}

}
