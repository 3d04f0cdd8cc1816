package com.ai.ipu.basic.net.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside framework's UdpUtil: sends the text as one UTF-8 datagram.
 */
public class UdpUtil {

	public static void send(String host, int port, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
	}

}
