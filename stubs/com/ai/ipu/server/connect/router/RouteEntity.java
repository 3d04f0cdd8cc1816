package com.ai.ipu.server.connect.router;

/**
 * Stand-in for the connect framework's route: where a client is connected.
 */
public class RouteEntity {

	private final String clientId;
	private final String host;
	private final int httpPort;

	public RouteEntity(String clientId, String host, int httpPort) {
		this.clientId = clientId;
		this.host = host;
		this.httpPort = httpPort;
	}

	@Override
	public String toString() {
		return clientId + "@" + host + ":" + httpPort;
	}

}
