/*
 * Points the broker's UDP log at a local datagram socket, then connects and disconnects client u1
 * and checks the connect line and the disconnect line. It then sends one line through LogUtil
 * directly and checks its exact text. Each line is a set of key:value fields joined by ##.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.server.mqtt.util.LogUtil;
import com.ai.ipu.server.mqtt.util.MqttServerConstant.LogCode;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A connect line and a disconnect line reach udpLogHost:udpLogPort, as key:value fields. */
public class UdpLogTest {

	/** The next line of client u1 (the port probe's channel logs a disconnect too). */
	private static Map<String, String> receive(DatagramSocket socket) throws Exception {
		Map<String, String> fields = new HashMap<>();
		while (!"u1".equals(fields.get("clientId"))) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			for (String field : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("##")) {
				// Splits at the first colon only, so a value containing colons stays whole; a
				// field without a colon maps to null.
				String[] keyValue = field.split(":", 2);
				fields.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
			}
		}
		return fields;
	}

	@Test
	public void connectAndDisconnectLines() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			// With this timeout, receive throws SocketTimeoutException after 5 s without a packet,
			// so a missing line fails the test instead of hanging.
			socket.setSoTimeout(5000);
			TestServer.settings("udpLogHost", "localhost", "udpLogPort", String.valueOf(socket.getLocalPort()));
			int port = TestServer.start(new MqttServer());
			TestServer.connect("tcp://localhost:" + port, "u1").client.disconnect();

			Map<String, String> connect = receive(socket);
			assertEquals("100", connect.get("logCode"));
			assertEquals("建立连接", connect.get("event"));
			Map<String, String> disconnect = receive(socket);
			assertEquals("101", disconnect.get("logCode"));
			assertEquals("断开连接", disconnect.get("event"));
			// Both lines come from the same connection, so they carry the same remotePort.
			assertEquals(connect.get("remotePort"), disconnect.get("remotePort"));

			// LinkedHashMap keeps insertion order, which the exact text below relies on:
			// logCode:103 first, then user:42, then topic:news.
			LinkedHashMap<String, Object> contentMap = new LinkedHashMap<>();
			contentMap.put("user", 42);
			contentMap.put("topic", "news");
			LogUtil.sendByUdp(LogCode.processSuccess, contentMap);
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			assertEquals("logCode:103##user:42##topic:news", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		}
	}

}
