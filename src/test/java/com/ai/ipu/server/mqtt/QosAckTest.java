/*
 * Runs the server against an in-memory Redis from jedis-mock. The test seeds two fields of
 * c1_qos1, pushes a QoS 1 message, and checks that the client's PUBACK deletes only the field
 * named by the message id.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;

import com.github.fppt.jedismock.RedisServer;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A client's PUBACK removes field messageId of "clientId_qos1" in Redis (jedis-mock here). */
public class QosAckTest {

	@Test
	public void pubAckRemovesQosField() throws Exception {
		RedisServer redis = RedisServer.newRedisServer().start();
		// The Redis settings are applied before start, so the server connects to the mock's port.
		TestServer.settings("redisHost", "localhost", "redisPort", String.valueOf(redis.getBindPort()));
		int port = TestServer.start(new MqttServer());
		TestServer.Recorder client = TestServer.connect("tcp://localhost:" + port, "c1");
		client.client.subscribe(new String[] { "q" }, new int[] { 1 });

		// The test takes the remote port of c1's server-side channel as the message id it expects
		// the PUBACK handling to use.
		String messageId = String.valueOf(IpUtil.getRemotePort(StableMqttServerManager.getInstance().getChannel("c1")));
		try (Jedis jedis = new Jedis("localhost", redis.getBindPort())) {
			jedis.hset("c1_qos1", messageId, "x");
			// A second field shows the removal touches only one field, not the whole hash.
			jedis.hset("c1_qos1", "other", "y");
			new PublishByTopicAction().doAction(TestServer.params("topic", "q", "msg", "m"));
			assertEquals("q:m", client.next());
			// The PUBACK is processed after the client has received the message, so the test polls
			// instead of checking at once.
			TestServer.waitFor(() -> !jedis.hexists("c1_qos1", messageId));
			assertFalse(jedis.hexists("c1_qos1", messageId));
			assertTrue(jedis.hexists("c1_qos1", "other"));
		}
	}

}
