package com.ai.ipu.server.connect.util;

/**
 * Stand-in for the connect framework's record of this node's ports, set by the host at start.
 */
public class ConnectServerManager {

	private static int serverPort;
	private static int httpPort;

	public static int takeServerPort() {
		return serverPort;
	}

	public static void setServerPort(int port) {
		serverPort = port;
	}

	public static int takeHttpPort() {
		return httpPort;
	}

	public static void setHttpPort(int port) {
		httpPort = port;
	}

}
