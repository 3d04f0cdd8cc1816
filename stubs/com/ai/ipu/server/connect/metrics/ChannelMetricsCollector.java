/*
 * Adds named counts per channel id, which MetricsHandler removes when a channel closes.
 */
package com.ai.ipu.server.connect.metrics;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the connect framework's per-channel publish counters.
 */
public class ChannelMetricsCollector {

	static final ConcurrentMap<Object, Map<String, AtomicLong>> stats = new ConcurrentHashMap<Object, Map<String, AtomicLong>>();

	public static void incrementBizRead(Channel channel) {
		MetricsManager.add(stats, channel.id(), "biz_read", 1);
	}

	public static void incrementBizReadByte(Channel channel, long length) {
		MetricsManager.add(stats, channel.id(), "biz_read_byte", length);
	}

	public static void incrementBizWrite(Channel channel) {
		MetricsManager.add(stats, channel.id(), "biz_write", 1);
	}

	public static void incrementBizWriteByte(Channel channel, long length) {
		MetricsManager.add(stats, channel.id(), "biz_write_byte", length);
	}

}
