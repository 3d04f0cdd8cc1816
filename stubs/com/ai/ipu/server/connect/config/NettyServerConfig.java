package com.ai.ipu.server.connect.config;

/**
 * Stand-in for the connect framework's socket settings, read from PushConfig with defaults.
 */
public class NettyServerConfig {

	private static String value(String key, String defaultValue) {
		String value = PushConfig.getValue(key);
		return value == null ? defaultValue : value;
	}

	public static int getSoBacklog() {
		return Integer.parseInt(value("soBacklog", "1024"));
	}

	public static boolean getSoReuseaddr() {
		return Boolean.parseBoolean(value("soReuseaddr", "true"));
	}

	public static boolean getTcpNodelay() {
		return Boolean.parseBoolean(value("tcpNodelay", "true"));
	}

	public static boolean getSoKeepalive() {
		return Boolean.parseBoolean(value("soKeepalive", "true"));
	}

	/** Seconds a connection may stay silent before it is closed. */
	public static int getChannelIdleTimeout() {
		return Integer.parseInt(value("channelIdleTimeout", "60"));
	}

}
