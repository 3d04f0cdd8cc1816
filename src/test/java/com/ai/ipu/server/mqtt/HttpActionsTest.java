/*
 * Starts one stable-mode server for the class and calls each HTTP action's doAction directly.
 * Checks cover what connected Paho clients receive or lose and what the actions return, including
 * their result texts for unknown clients, missing topics and topics without subscribers.
 * TestServer.connect returns a Recorder whose next() yields each delivered message as
 * topic:payload.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.server.mqtt.action.ChannelStatusAction;
import com.ai.ipu.server.mqtt.action.DisconnectAllAction;
import com.ai.ipu.server.mqtt.action.DisconnectByIdAction;
import com.ai.ipu.server.mqtt.action.DisconnectByTopicAction;
import com.ai.ipu.server.mqtt.action.PublishAllAction;
import com.ai.ipu.server.mqtt.action.PublishByIdAction;
import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ai.ipu.server.mqtt.action.QueryTopicByIdAction;
import com.ai.ipu.server.mqtt.action.StatisticsForChannelAction;
import com.ai.ipu.server.mqtt.action.SubscribeByIdAction;
import com.ai.ipu.server.mqtt.action.UnsubscribeByIdAction;
import com.ailk.common.data.IData;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stable mode: each HTTP action through doAction, with connected clients. */
public class HttpActionsTest {
	private static String uri;

	@BeforeClass
	public static void start() throws Exception {
		uri = "tcp://localhost:" + TestServer.start(new MqttServer());
	}

	/**
	 * Returns the client's topics joined by commas, or null once the server no longer knows the
	 * client; the wait in the disconnect test relies on that null.
	 */
	private static String query(String clientId) {
		return new QueryTopicByIdAction().doAction(TestServer.params("client_id", clientId)).getString("topics");
	}

	@Test
	public void publishAllAndById() throws Exception {
		TestServer.Recorder client = TestServer.connect(uri, "p1");
		new PublishAllAction().doAction(TestServer.params("msg", "to all"));
		// PublishAllAction delivers on topic all, and PublishByIdAction on a topic equal to the
		// client id, as the two assertions show.
		assertEquals("all:to all", client.next());
		new PublishByIdAction().doAction(TestServer.params("client_id", "p1", "msg", "to p1"));
		assertEquals("p1:to p1", client.next());
		// For an unknown client the action reports the failure in msg instead of throwing.
		assertTrue(new PublishByIdAction().doAction(TestServer.params("client_id", "nobody", "msg", "x")).getString("msg").contains("[nobody]客户端不存在"));
	}

	@Test
	public void subscribeQueryUnsubscribeById() throws Exception {
		TestServer.Recorder client = TestServer.connect(uri, "s1", "news");
		// qos is given as an MqttQoS constant name; AT_LEAST_ONCE is QoS 1.
		new SubscribeByIdAction().doAction(TestServer.params("client_id", "s1", "topic", "sport", "qos", "AT_LEAST_ONCE"));
		assertEquals("news,sport", query("s1"));
		new PublishByTopicAction().doAction(TestServer.params("topic", "sport", "msg", "goal"));
		assertEquals("sport:goal", client.next());
		// The push arrives with QoS 1, the level granted when sport was subscribed.
		assertEquals(1, client.lastQos);
		new UnsubscribeByIdAction().doAction(TestServer.params("client_id", "s1", "topic", "sport"));
		assertEquals("news", query("s1"));
		// For an unknown client the result has no topics, and the reason is in X_RESULT_INFO.
		assertEquals("客户端[nobody]对应连接不存在", new QueryTopicByIdAction().doAction(TestServer.params("client_id", "nobody")).getString("X_RESULT_INFO"));

		assertEquals("nobody客户端无连接状态", new SubscribeByIdAction().doAction(TestServer.params("client_id", "nobody", "topic", "t")).getString("X_RESULT_INFO"));
		try {
			// A missing topic is a parameter error: the action throws instead of returning a
			// result.
			new SubscribeByIdAction().doAction(TestServer.params("client_id", "s1"));
			fail("no topic");
		} catch (RuntimeException e) {
			assertEquals("参数异常：订阅主题为空!", e.getMessage());
		}
	}

	@Test
	public void disconnectByIdByTopicAndAll() throws Exception {
		TestServer.Recorder byId = TestServer.connect(uri, "d1");
		TestServer.Recorder byTopic = TestServer.connect(uri, "d2", "closing");
		TestServer.Recorder all = TestServer.connect(uri, "d3");
		assertEquals("断开任务成功[d1]", new DisconnectByIdAction().doAction(TestServer.params("client_id", "d1")).getString("msg"));
		assertEquals("断开主题连接任务成功[closing]", new DisconnectByTopicAction().doAction(TestServer.params("topic", "closing")).getString("msg"));
		// the server has released d2 as well: a client can see its close before the server releases it
		TestServer.waitFor(() -> !byId.client.isConnected() && !byTopic.client.isConnected() && query("d2") == null);
		assertFalse(byId.client.isConnected());
		assertFalse(byTopic.client.isConnected());
		// d3 was neither named nor subscribed to closing, so only the disconnect-all step may
		// close it.
		assertTrue(all.client.isConnected());
		// Once d2 is released, the topic has no subscribers and the action reports that instead of
		// succeeding.
		assertEquals("[closing]无推送主题", new DisconnectByTopicAction().doAction(TestServer.params("topic", "closing")).getString("msg"));
		new DisconnectAllAction().doAction(TestServer.params());
		TestServer.waitFor(() -> !all.client.isConnected());
		assertFalse(all.client.isConnected());
		// every close has run on the server before the next test counts channels
		TestServer.waitFor(() -> (Long) new ChannelStatusAction().doAction(TestServer.params()).get("channel_count") == 0);
	}

	@Test
	public void channelStatusAndStatistics() throws Exception {
		IData before = new ChannelStatusAction().doAction(TestServer.params());
		TestServer.Recorder client = TestServer.connect(uri, "st1", "stats");
		IData after = new ChannelStatusAction().doAction(TestServer.params());
		// One new client with a new topic adds exactly one channel, one channel entity and one
		// topic entity. channel_count is a Long while the entity counts are Integers, hence the
		// different casts.
		assertEquals((Long) before.get("channel_count") + 1, after.get("channel_count"));
		assertEquals((Integer) before.get("channel_entity_count") + 1, after.get("channel_entity_count"));
		assertEquals((Integer) before.get("topic_entity_count") + 1, after.get("topic_entity_count"));

		new PublishByIdAction().doAction(TestServer.params("client_id", "st1", "msg", "abc"));
		new PublishByIdAction().doAction(TestServer.params("client_id", "st1", "msg", "de"));
		// Both pushes are consumed so the statistics are read after both writes.
		client.next();
		client.next();
		IData statistics = new StatisticsForChannelAction().doAction(TestServer.params("client_id", "st1"));
		// biz_write counts messages and biz_write_byte counts payload bytes: "abc" and "de" give 2
		// messages and 3 + 2 = 5 bytes.
		assertEquals(2L, statistics.get("biz_write"));
		assertEquals(5L, statistics.get("biz_write_byte"));
	}

}
