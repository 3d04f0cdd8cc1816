package com.ai.ipu.basic.util;

/**
 * Stand-in for the outside framework's IpuUtility: error() throws, and callers rely on that.
 */
public class IpuUtility {

	public static void error(String message) {
		throw new RuntimeException(message);
	}

}
