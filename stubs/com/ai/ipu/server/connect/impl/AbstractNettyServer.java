package com.ai.ipu.server.connect.impl;

/**
 * Stand-in for the connect framework's server base class; the host sets the port before start().
 */
public abstract class AbstractNettyServer {

	protected int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public abstract void start() throws Exception;

	public abstract void shutdown() throws Exception;

}
