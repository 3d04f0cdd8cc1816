package com.ai.ipu.server.connect.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the connect framework's address helpers, read from the socket addresses.
 */
public class IpUtil {

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getRemoteHost(Channel channel) {
		return host((InetSocketAddress) channel.remoteAddress());
	}

	public static int getRemotePort(Channel channel) {
		return port((InetSocketAddress) channel.remoteAddress());
	}

	public static String getLocalHost(Channel channel) {
		return host((InetSocketAddress) channel.localAddress());
	}

	public static int getLocalPort(Channel channel) {
		return port((InetSocketAddress) channel.localAddress());
	}

	private static String host(InetSocketAddress address) {
		return address == null ? null : address.getAddress().getHostAddress();
	}

	private static int port(InetSocketAddress address) {
		return address == null ? 0 : address.getPort();
	}

}
