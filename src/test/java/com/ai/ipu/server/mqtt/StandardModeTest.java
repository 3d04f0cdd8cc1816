/*
 * Runs the broker in standard mode once for the whole class and checks, through the HTTP actions
 * and real Paho clients, three things: publishes keep each subscriber's QoS, a topic entity goes
 * away only with its last subscriber, and a second connection with the same client id replaces the
 * first. Each test reads the topic entity count first and compares against that value, so topics
 * left behind by the other test do not matter.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ai.ipu.server.mqtt.action.ChannelStatusAction;
import com.ai.ipu.server.mqtt.action.PublishByIdAction;
import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ai.ipu.server.mqtt.action.QueryTopicByIdAction;
import com.ai.ipu.server.mqtt.action.UnsubscribeByIdAction;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Subscriptions, takeover and release, and the HTTP actions through StandardMqttServerManager (mqttServerType=standard). */
public class StandardModeTest {
	private static String uri;

	@BeforeClass
	public static void start() throws Exception {
		// Settings go first, so push.config points at the standard mode and the test password
		// before the server reads any value.
		TestServer.settings("mqttServerType", "standard");
		uri = "tcp://localhost:" + TestServer.start(new MqttServer());
	}

	/**
	 * Splits the client's comma-joined topics into a sorted set so the comparisons ignore order.
	 * An empty topics string would give a set holding one empty string.
	 */
	private static Set<String> topics(String clientId) {
		String topics = new QueryTopicByIdAction().doAction(TestServer.params("client_id", clientId)).getString("topics");
		return new TreeSet<>(Arrays.asList(topics.split(",")));
	}

	private static int topicEntityCount() {
		return (Integer) new ChannelStatusAction().doAction(TestServer.params()).get("topic_entity_count");
	}

	@Test
	public void publishByTopicQueryAndUnsubscribe() throws Exception {
		TestServer.Recorder c1 = TestServer.connect(uri, "c1");
		c1.client.subscribe(new String[] { "a", "b" }, new int[] { 1, 0 });
		TestServer.Recorder c2 = TestServer.connect(uri, "c2", "a");
		// Read after both clients have subscribed, so this count already includes a and b.
		int before = topicEntityCount();

		new PublishByTopicAction().doAction(TestServer.params("topic", "a", "msg", "hello"));
		assertEquals("a:hello", c1.next());
		// c1 subscribed a at QoS 1 and gets it at 1, while c2, subscribed through connect, gets it
		// at 0.
		assertEquals(1, c1.lastQos);
		assertEquals("a:hello", c2.next());
		assertEquals(0, c2.lastQos);
		assertEquals(new TreeSet<>(Arrays.asList("a", "b")), topics("c1"));

		new UnsubscribeByIdAction().doAction(TestServer.params("client_id", "c1", "topic", "b"));
		assertEquals(Set.of("a"), topics("c1"));
		// Only c1 held b, so removing that subscription drops one topic entity: before - 1.
		assertEquals(before - 1, topicEntityCount());
		c2.client.unsubscribe(); // MQTT UNSUBSCRIBE: c1 still holds "a"
		assertEquals(before - 1, topicEntityCount());
		c1.client.unsubscribe();
		// Now a loses its last subscriber, so the count falls to before - 2.
		assertEquals(before - 2, topicEntityCount());
	}

	@Test
	public void takeoverAndRelease() throws Exception {
		TestServer.Recorder old = TestServer.connect(uri, "d", "t");
		// The same client id d connects again, and the broker is expected to close the older
		// connection.
		TestServer.Recorder fresh = TestServer.connect(uri, "d", "t");
		// waitFor gives up quietly after about 5 s, so the assertFalse below is what fails if the
		// old client stays connected.
		TestServer.waitFor(() -> !old.client.isConnected());
		assertFalse(old.client.isConnected());
		Thread.sleep(300); // the old channel's close has run by now
		// The publish by id reaches the new client after the old channel has closed, which shows
		// that this close left d mapped to the new connection.
		new PublishByIdAction().doAction(TestServer.params("client_id", "d", "msg", "still here"));
		assertEquals("d:still here", fresh.next());

		int before = topicEntityCount();
		fresh.client.disconnect();
		TestServer.waitFor(() -> MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("d") == null);
		assertNull(MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("d"));
		// Only d subscribed to t, so releasing d's mapping removes one topic entity.
		assertEquals(before - 1, topicEntityCount());
	}

}
