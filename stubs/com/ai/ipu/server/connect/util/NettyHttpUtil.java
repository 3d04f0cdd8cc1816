package com.ai.ipu.server.connect.util;

import com.ai.ipu.server.connect.config.PushConfig;

import java.util.Arrays;

/**
 * Stand-in for the connect framework's host check: hosts listed (comma-separated) in the hostLimit
 * setting skip sign-in.
 */
public class NettyHttpUtil {

	public static boolean isHostLimit(String host) {
		String hostLimit = PushConfig.getValue("hostLimit");
		return hostLimit != null && Arrays.asList(hostLimit.split("\\s*,\\s*")).contains(host);
	}

}
