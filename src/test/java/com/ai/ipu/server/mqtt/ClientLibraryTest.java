/*
 * Runs one MqttServer for the whole class and drives it with PahoMqttClient, calling the HTTP
 * actions' doAction directly. Tests read both the client's callbacks and the server's registries
 * in StableMqttServerManager. They cover publishing both ways, unsubscribing, reconnecting, the
 * client being closed after the server drops it, ReconnectCallback resubscribing, and deferred
 * resets in MessageCounter.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.server.mqtt.action.DisconnectByIdAction;
import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ai.ipu.server.mqtt.entity.MessageCounter;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.server.mqtt.paho.PahoMqttClient;
import com.ai.ipu.server.mqtt.paho.ReconnectCallback;

import io.netty.channel.Channel;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** PahoMqttClient with ReceiveCallback and ReconnectCallback, and MessageCounter. */
public class ClientLibraryTest {
	private static int port;
	private static final StableMqttServerManager manager = StableMqttServerManager.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		// TestServer.start returns the port the server listens on, and every test of this class
		// connects to it.
		port = TestServer.start(new MqttServer());
	}

	/**
	 * Returns only the msg text of the action's result, which is either a success report or a
	 * notice such as the one for a topic without subscribers.
	 */
	private static String publishByTopic(String topic, String msg) {
		return new PublishByTopicAction().doAction(TestServer.params("topic", topic, "msg", msg)).getString("msg");
	}

	@Test(timeout = 20000)
	public void connectSubscribePublishUnsubscribe() throws Exception {
		PahoMqttClient client = new PahoMqttClient("localhost:" + port, "lib1").setUserName("lib1").setPassword("secret").setWill("will", "gone");
		TestServer.Recorder recorder = new TestServer.Recorder(client);
		client.setCallback(recorder);
		client.connect();
		// Publishes from the client to order reach RecordingTopicResponse on the server, while lib
		// is used for server pushes.
		client.subscribe(new String[] { "order", "lib" }, new int[] { 1, 0 });
		client.publish("order", "o1"); // QoS 1 as subscribed: returns once the server's PUBACK arrives
		assertEquals("order:o1", RecordingTopicResponse.received.poll(5, TimeUnit.SECONDS));
		publishByTopic("lib", "pushed");
		assertEquals("lib:pushed", recorder.next());

		// Called without topics, unsubscribe leaves the server with no subscriber for lib, as the
		// assertion after it shows.
		client.unsubscribe();
		assertEquals("无推送主题", publishByTopic("lib", "gone"));
		client.disconnect();
		// After a clean disconnect, reconnect must open a new session; waitFor polls because
		// connecting completes asynchronously.
		client.reconnect();
		TestServer.waitFor(client::isConnected);
		assertTrue(client.isConnected());
		client.disconnect();
		client.close();
	}

	@Test
	public void receiveCallbackClosesWhenServerDrops() throws Exception {
		TestServer.Recorder recorder = TestServer.connect("tcp://localhost:" + port, "drop1");
		new DisconnectByIdAction().doAction(TestServer.params("client_id", "drop1"));
		// lost is set by the recorder's connectionLost callback. After that the client is closed,
		// so reconnect must fail with REASON_CODE_CLIENT_CLOSED rather than reconnect.
		TestServer.waitFor(() -> recorder.lost);
		assertFalse(recorder.client.isConnected());
		try {
			recorder.client.reconnect();
			fail("reconnect on a closed client");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, e.getReasonCode());
		}
	}

	@Test
	public void reconnectCallbackResubscribes() throws Exception {
		PahoMqttClient client = new PahoMqttClient("localhost:" + port, "re1").setUserName("re1").setPassword("secret");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// super.messageArrived runs first so ReconnectCallback's own handling is kept; the
		// override only adds recording.
		client.setCallback(new ReconnectCallback(client) {
			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				super.messageArrived(topic, message);
				received.add(topic + ":" + new String(message.getPayload(), "UTF-8"));
			}
		});
		client.connect();
		client.subscribe(new String[] { "re" });
		// The first channel is kept so the wait below can tell the reconnect's new channel apart
		// from the dropped one.
		Channel dropped = manager.getChannel("re1");

		new DisconnectByIdAction().doAction(TestServer.params("client_id", "re1"));
		// Waits until re1 has a new channel and topic re is registered again, that is, until the
		// callback has both reconnected and resubscribed before the push is sent.
		TestServer.waitFor(() -> manager.getChannel("re1") != null && manager.getChannel("re1") != dropped && manager.getTopicClientEntity("re") != null);
		publishByTopic("re", "back");
		assertEquals("re:back", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void messageCounterResetsOnNextIncrement() {
		MessageCounter counter = new MessageCounter();
		counter.addAndGetPushCount();
		counter.addAndGetPushCount();
		counter.addAndGetReceiveCount();
		// Setting a reset flag does not clear the count at once. getPushCount still reads 2, and
		// the next increment starts again from 1, then 2; the receive count likewise restarts at
		// 1.
		counter.setResetPushCount(true);
		counter.setResetReceiveCount(true);
		assertEquals(2, (int) counter.getPushCount());
		assertEquals(1, (int) counter.addAndGetPushCount());
		assertEquals(2, (int) counter.addAndGetPushCount());
		assertEquals(1, (int) counter.addAndGetReceiveCount());
	}

}
