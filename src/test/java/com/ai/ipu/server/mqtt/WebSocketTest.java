/*
 * Starts a broker serving MQTT over WebSocket on /mqtt and uses one client to check a downstream
 * publish, an upstream publish, keep-alive pings and cleanup on disconnect. It then checks that a
 * connect on another path is refused.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** MQTT over WebSocket on websocketPath. */
public class WebSocketTest {

	@Test
	public void mqttOverWebSocket() throws Exception {
		int port = TestServer.start(new WebSocketMqttServer("/mqtt"));
		TestServer.Recorder client = TestServer.connect("ws://localhost:" + port + "/mqtt", "w1", "order", "news");
		new PublishByTopicAction().doAction(TestServer.params("topic", "news", "msg", "over ws"));
		assertEquals("news:over ws", client.next());
		client.client.publish("order", "up"); // QoS 0 as subscribed
		// The client's publish on order is expected to appear as topic:payload in
		// RecordingTopicResponse.received within 5 s.
		assertEquals("order:up", RecordingTopicResponse.received.poll(5, TimeUnit.SECONDS));
		Thread.sleep(2500); // 1 s keep-alive: PINGREQs answered
		assertTrue(client.client.isConnected());
		client.client.disconnect();
		// waitFor returns quietly on timeout, so the assertNull is what confirms that w1's mapping
		// was removed.
		TestServer.waitFor(() -> MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("w1") == null);
		assertNull(MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("w1"));

		try {
			// A path other than /mqtt must make the connect throw.
			TestServer.connect("ws://localhost:" + port + "/wrong", "w2");
			fail("connected on a wrong path");
		} catch (MqttException expected) {
		}
	}

}
