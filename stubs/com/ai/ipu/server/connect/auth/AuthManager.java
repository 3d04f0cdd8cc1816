package com.ai.ipu.server.connect.auth;

import com.ai.ipu.server.connect.config.PushConfig;

import io.netty.channel.Channel;

/**
 * Stand-in for the sign-in service: accepts when the password equals the authPassword setting.
 */
public class AuthManager {

	private static final IAuthenticator authenticator = new IAuthenticator() {
		public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordBytes) {
			return password != null && password.equals(PushConfig.getValue("authPassword"));
		}
	};

	public static IAuthenticator getAuthenticator() {
		return authenticator;
	}

}
