package com.ai.ipu.server.connect.auth;

import io.netty.channel.Channel;

/**
 * Stand-in for the connect framework's sign-in check.
 */
public interface IAuthenticator {

	boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordBytes);

}
