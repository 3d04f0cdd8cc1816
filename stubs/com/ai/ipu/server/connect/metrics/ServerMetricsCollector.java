/*
 * Process-wide atomic totals; only the channel count has a getter.
 */
package com.ai.ipu.server.connect.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the connect framework's server-wide counters: open channels and publish totals.
 */
public class ServerMetricsCollector {

	private static final AtomicLong channelCount = new AtomicLong();
	private static final AtomicLong bizRead = new AtomicLong();
	private static final AtomicLong bizReadByte = new AtomicLong();
	private static final AtomicLong bizWrite = new AtomicLong();
	private static final AtomicLong bizWriteByte = new AtomicLong();

	public static long getChannelCount() {
		return channelCount.get();
	}

	static void addChannelCount(long delta) {
		channelCount.addAndGet(delta);
	}

	public static void incrementBizRead() {
		bizRead.incrementAndGet();
	}

	public static void incrementBizReadByte(long length) {
		bizReadByte.addAndGet(length);
	}

	public static void incrementBizWrite() {
		bizWrite.incrementAndGet();
	}

	public static void incrementBizWriteByte(long length) {
		bizWriteByte.addAndGet(length);
	}

}
