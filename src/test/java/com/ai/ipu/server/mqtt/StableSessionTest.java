package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.server.mqtt.action.ChannelStatusAction;
import com.ai.ipu.server.mqtt.action.PublishByIdAction;
import com.ai.ipu.server.mqtt.action.QueryTopicByIdAction;
import com.ai.ipu.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.server.mqtt.paho.PahoMqttClient;
import com.ai.ipu.server.mqtt.processer.AbstractDefineProcesser;
import com.ai.ipu.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.server.mqtt.topic.TopicResponseManager;
import com.ai.ipu.server.mqtt.topic.impl.DefaultTopicResponse;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** CONNECT, SUBSCRIBE/UNSUBSCRIBE, upstream PUBLISH, PING and DISCONNECT in stable mode; hostLimit is ::1 and channelIdleTimeout 2 s. */
public class StableSessionTest {
	private static int port;
	private static String uri;

	/**
	 * Starts one server for the whole class. The settings must be in place before start so this
	 * server reads them.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.settings("hostLimit", "0:0:0:0:0:0:0:1", "channelIdleTimeout", "2");
		port = TestServer.start(new MqttServer());
		uri = "tcp://localhost:" + port;
	}

	/**
	 * Returns 0 when the connect succeeds and Paho's reason code otherwise, so refusals compare
	 * directly with the MqttException constants.
	 */
	private static int refusal(String clientId, String user, String password) {
		PahoMqttClient client = new PahoMqttClient(uri, clientId);
		// 3.1.1 only: Paho's fallback to 3.1 would send an empty id the 3.1 decoder rejects
		client.getConnectOptions().setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		// With a null user the client sends no credentials at all.
		if (user != null) {
			client.setUserName(user).setPassword(password);
		}
		try {
			client.connect();
			return 0;
		} catch (MqttException e) {
			return e.getReasonCode();
		}
	}

	private static String query(String clientId) {
		return new QueryTopicByIdAction().doAction(TestServer.params("client_id", clientId)).getString("topics");
	}

	private static Object channelEntityCount() {
		return new ChannelStatusAction().doAction(TestServer.params()).get("channel_entity_count");
	}

	@Test
	public void connectChecksClientIdAndSignIn() throws Exception {
		assertTrue(TestServer.connect(uri, "u1").client.isConnected());
		// An empty client id is refused as invalid even with credentials, then a missing user name
		// and then a wrong password both fail authentication.
		assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, refusal("", "u", "secret"));
		assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refusal("u2", null, null));
		assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refusal("u2", "u2", "bad"));
		// hostLimit lists ::1: from there no user name is needed
		PahoMqttClient limited = new PahoMqttClient("tcp://[::1]:" + port, "u3");
		limited.connect();
		assertTrue(limited.isConnected());
	}

	@Test
	public void repeatedClientIdTakesOver() throws Exception {
		TestServer.Recorder old = TestServer.connect(uri, "dup");
		// A second connection with the same id makes the server close the first one.
		TestServer.Recorder fresh = TestServer.connect(uri, "dup");
		TestServer.waitFor(() -> !old.client.isConnected());
		assertFalse(old.client.isConnected());
		Thread.sleep(300); // the old channel's close has run by now
		// Reflection reads the private static releaseFlagMap of MqttServerTool.
		Field flags = MqttServerTool.class.getDeclaredField("releaseFlagMap");
		flags.setAccessible(true);
		assertTrue(((Map<?, ?>) flags.get(null)).isEmpty()); // no flag kept for the closed channel
		// The push by id must reach the new connection, not the closed one.
		new PublishByIdAction().doAction(TestServer.params("client_id", "dup", "msg", "still here"));
		assertEquals("dup:still here", fresh.next());
	}

	@Test
	public void subscribeGrantsRequestedQosAndUnsubscribeRemoves() throws Exception {
		MqttAsyncClient client = TestServer.raw(uri, "sub1");
		// The server grants exactly the requested QoS per topic, in request order: 1 for x and 0
		// for y.
		IMqttToken token = client.subscribe(new String[] { "x", "y" }, new int[] { 1, 0 });
		token.waitForCompletion(5000);
		assertArrayEquals(new int[] { 1, 0 }, token.getGrantedQos());
		assertEquals("x,y", query("sub1"));
		client.unsubscribe("x").waitForCompletion(5000);
		assertEquals("y", query("sub1"));
	}

	@Test
	public void concurrentSubscribersOfOneTopicAreAllKept() throws Exception {
		// Four threads add 5000 distinct ids each (c0 to c19999) at the same time. Both the id set
		// and the QoS map must end with all 20000 entries; any update lost under contention would
		// make a count fall short.
		TopicClientEntity topic = new TopicClientEntity("shared");
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			int first = t * 5000;
			threads[t] = new Thread(() -> {
				for (int i = first; i < first + 5000; i++) {
					topic.addClient("c" + i, MqttQoS.AT_MOST_ONCE);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(20000, topic.getClientIds().size());
		assertEquals(20000, topic.getQosMap().size());
	}

	/** A topic handler that is slow to create and counts its instances. */
	public static class SlowTopicResponse extends RecordingTopicResponse {
		/**
		 * Static, so it counts instances created by any thread.
		 */
		static final AtomicInteger created = new AtomicInteger();

		public SlowTopicResponse() throws InterruptedException {
			created.incrementAndGet();
			// The 300 ms pause keeps the first creation in progress while the second request
			// arrives.
			Thread.sleep(300);
		}
	}

	@Test
	public void topicHandlerCreatedOnceForConcurrentRequests() throws Exception {
		String name = SlowTopicResponse.class.getName();
		Thread other = new Thread(() -> {
			// new String gives each thread a different name object with equal text, so the test
			// passes only if the two callers are matched by text, not by string identity.
			try {
				TopicResponseManager.createTopicResponse(new String(name));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		TopicResponseManager.createTopicResponse(new String(name));
		other.join();
		// Only one instance may exist: the second request must wait for or reuse the first
		// creation.
		assertEquals(1, SlowTopicResponse.created.get());
	}

	@Test
	public void upstreamPublishGoesToTopicHandler() throws Exception {
		BlockingQueue<String> defaults = new LinkedBlockingQueue<>();
		// Replaces the default handler so publishes to topics without a configured handler are
		// captured here.
		TopicResponseManager.setDefaultTopicResponse(new DefaultTopicResponse() {
			@Override
			public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
				try {
					defaults.add(topic + ":" + NettyMqttUtil.transByteBufToString(message.payload()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		MqttAsyncClient client = TestServer.raw(uri, "pub1");
		client.publish("order-42", "o".getBytes(), 0, false);
		// order-42 is routed to RecordingTopicResponse, while news below falls through to the
		// default handler.
		assertEquals("order-42:o", RecordingTopicResponse.received.poll(5, TimeUnit.SECONDS));
		client.publish("news", "n".getBytes(), 0, false);
		assertEquals("news:n", defaults.poll(5, TimeUnit.SECONDS));
		// QoS 1: a PUBACK only on the flush topic
		client.publish("order", "q".getBytes(), 1, false).waitForCompletion(5000);
		try {
			// With no PUBACK, waitForCompletion times out after 1 s and throws MqttException.
			client.publish("news", "q".getBytes(), 1, false).waitForCompletion(1000);
			fail("PUBACK on a topic that is not flushed");
		} catch (MqttException expected) {
		}
	}

	@Test
	public void defineProcesserWrapsProcessing() throws Exception {
		List<String> ended = new CopyOnWriteArrayList<>();
		// The hook has three effects. doStart returning false stops the SUBSCRIBE before
		// processing, and doProcesser returning false processes it but sends no SUBACK. doEnd is
		// reached only when the SUBACK is written.
		MqttProcesserManager.registerDefineProcesser(MqttMessageType.SUBSCRIBE, new AbstractDefineProcesser() {
			private String topic(MqttMessage message) {
				return ((MqttSubscribeMessage) message).payload().topicSubscriptions().get(0).topicName();
			}

			public boolean doStart(ChannelHandlerContext ctx, MqttMessage message) {
				return !"stop".equals(topic(message));
			}

			public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ack) {
				return !"drop".equals(topic(message));
			}

			public void doEnd(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ack) {
				ended.add(topic(message));
			}
		});
		try {
			MqttAsyncClient client = TestServer.raw(uri, "hook1");
			for (String topic : new String[] { "stop", "drop" }) {
				try {
					// Neither stop nor drop gets a SUBACK, so each wait times out after 1 s.
					client.subscribe(topic, 0).waitForCompletion(1000);
					fail("SUBACK for " + topic);
				} catch (MqttException expected) {
				}
			}
			assertEquals("drop", query("hook1")); // processed, its SUBACK dropped
			client.subscribe("go", 0).waitForCompletion(5000);
			TestServer.waitFor(() -> !ended.isEmpty()); // doEnd runs just after the SUBACK is written
			// stop and drop never reached doEnd, so go is the only entry.
			assertEquals(List.of("go"), ended);
		} finally {
			// Registering null removes the hook, so later tests see default SUBSCRIBE handling.
			MqttProcesserManager.registerDefineProcesser(MqttMessageType.SUBSCRIBE, null);
		}
	}

	@Test
	public void publishStoppedOrDroppedByHookIsReleased() throws Exception {
		List<ByteBuf> seen = new CopyOnWriteArrayList<>(); // the payloads
		MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, new AbstractDefineProcesser() {
			public boolean doStart(ChannelHandlerContext ctx, MqttMessage message) {
				// Each payload is kept so its reference count can be checked after the server is
				// done with it.
				seen.add(((MqttPublishMessage) message).payload());
				return !"stop".equals(((MqttPublishMessage) message).variableHeader().topicName());
			}

			public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ack) {
				return false;
			}
		});
		try {
			MqttAsyncClient client = TestServer.raw(uri, "hook2");
			client.publish("stop", "s".getBytes(), 0, false);
			client.publish("drop", "d".getBytes(), 0, false);
			// Both payloads must reach a reference count of 0, the one stopped in doStart as well
			// as the one dropped after doProcesser.
			TestServer.waitFor(() -> seen.size() == 2 && seen.stream().allMatch(payload -> payload.refCnt() == 0));
			assertEquals(2, seen.size());
			for (ByteBuf payload : seen) {
				assertEquals(0, payload.refCnt()); // released
			}
		} finally {
			MqttProcesserManager.registerDefineProcesser(MqttMessageType.PUBLISH, null);
		}
	}

	@Test
	public void pingKeepsIdleClosesDisconnectReleases() throws Exception {
		TestServer.Recorder pinging = TestServer.connect(uri, "ping1"); // 1 s keep-alive
		// A keep-alive of 0 turns off pings, so this connection stays silent and the server's idle
		// timeout closes it.
		PahoMqttClient silent = new PahoMqttClient(uri, "silent1").setUserName("silent1").setPassword("secret").setKeepAliveInterval(0);
		silent.connect();
		// 3.5 s exceeds the 2 s idle timeout with margin, while the pinging client keeps its
		// channel active.
		Thread.sleep(3500); // channelIdleTimeout is 2 s
		assertTrue(pinging.client.isConnected());
		assertFalse(silent.isConnected());

		// A clean DISCONNECT must release exactly one channel entity. The count is compared
		// against the value taken just before, and the test polls because the release runs
		// asynchronously.
		long before = (Integer) channelEntityCount();
		pinging.client.disconnect();
		TestServer.waitFor(() -> (Integer) channelEntityCount() == before - 1);
		assertEquals(before - 1, (long) (Integer) channelEntityCount());
	}

}
