/*
 * Checks that a subscriber receives a message pushed through PublishByTopicAction. Also checks
 * that the TCP and WebSocket servers both let start throw BindException when the port is already
 * held.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.mqtt.action.PublishByTopicAction;

import org.junit.Test;

import java.net.BindException;
import java.net.ServerSocket;

public class PublishByTopicTest {

	@Test
	public void subscriberReceivesPush() throws Exception {
		int port = TestServer.start(new MqttServer());
		TestServer.Recorder client = TestServer.connect("tcp://localhost:" + port, "c1", "news");

		new PublishByTopicAction().doAction(TestServer.params("topic", "news", "msg", "hello"));

		assertEquals("news:hello", client.next());
	}

	@Test
	public void startThrowsWhenThePortIsTaken() throws Exception {
		// Port 0 lets the OS pick a free port, and the open socket holds it while both servers try
		// to bind it.
		try (ServerSocket taken = new ServerSocket(0)) {
			for (AbstractNettyServer server : new AbstractNettyServer[] { new MqttServer(), new WebSocketMqttServer("/mqtt") }) {
				server.setPort(taken.getLocalPort());
				try {
					server.start();
					fail("started on a taken port");
				} catch (BindException expected) {
				}
			}
		}
	}

}
