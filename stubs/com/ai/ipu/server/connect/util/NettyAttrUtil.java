package com.ai.ipu.server.connect.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Stand-in for the connect framework's channel attribute helpers.
 */
public class NettyAttrUtil {

	private static final AttributeKey<String> ATTR_CLIENT_ID = AttributeKey.valueOf("CLIENT_ID");
	private static final AttributeKey<String> ATTR_USER_NAME = AttributeKey.valueOf("USER_NAME");

	public static void saveClientId(Channel channel, String clientId) {
		setAttribute(channel, ATTR_CLIENT_ID, clientId);
	}

	public static String takeClientId(Channel channel) {
		return getAttribute(channel, ATTR_CLIENT_ID);
	}

	public static void saveUserName(Channel channel, String userName) {
		setAttribute(channel, ATTR_USER_NAME, userName);
	}

	public static <T> T getAttribute(Channel channel, AttributeKey<T> key) {
		return channel.attr(key).get();
	}

	public static <T> void setAttribute(Channel channel, AttributeKey<T> key, T value) {
		channel.attr(key).set(value);
	}

}
