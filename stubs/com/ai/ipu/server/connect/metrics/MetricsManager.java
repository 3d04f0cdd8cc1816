/*
 * add creates missing maps and counters atomically; takeChannelStatistics gives an empty result
 * for an unknown channel.
 */
package com.ai.ipu.server.connect.metrics;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the connect framework's metrics store: named counters per server, channel and
 * client.
 */
public class MetricsManager {

	static void add(ConcurrentMap<Object, Map<String, AtomicLong>> stats, Object key, String name, long delta) {
		stats.computeIfAbsent(key, k -> new ConcurrentHashMap<String, AtomicLong>())
				.computeIfAbsent(name, n -> new AtomicLong()).addAndGet(delta);
	}

	public static IData takeChannelStatistics(Channel channel) {
		IData result = new DataMap();
		Map<String, AtomicLong> counters = ChannelMetricsCollector.stats.get(channel.id());
		if (counters != null) {
			counters.forEach((name, value) -> result.put(name, value.get()));
		}
		return result;
	}

}
