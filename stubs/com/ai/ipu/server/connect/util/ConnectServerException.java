package com.ai.ipu.server.connect.util;

/**
 * Stand-in for the connect framework's runtime exception.
 */
public class ConnectServerException extends RuntimeException {

	public ConnectServerException(String message) {
		super(message);
	}

}
