/*
 * Adds named counts per client id through MetricsManager.add.
 */
package com.ai.ipu.server.connect.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the connect framework's per-client publish counters.
 */
public class ClientMetricsCollector {

	static final ConcurrentMap<Object, Map<String, AtomicLong>> stats = new ConcurrentHashMap<Object, Map<String, AtomicLong>>();

	public static void incrementBizRead(String clientId) {
		MetricsManager.add(stats, clientId, "biz_read", 1);
	}

	public static void incrementBizReadByte(String clientId, long length) {
		MetricsManager.add(stats, clientId, "biz_read_byte", length);
	}

	public static void incrementBizWrite(String clientId) {
		MetricsManager.add(stats, clientId, "biz_write", 1);
	}

	public static void incrementBizWriteByte(String clientId, long length) {
		MetricsManager.add(stats, clientId, "biz_write_byte", length);
	}

}
