package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.server.mqtt.action.PublishByTopicAction;

import org.junit.Test;

public class PublishByTopicTest {

	@Test
	public void subscriberReceivesPush() throws Exception {
		int port = TestServer.start(new MqttServer());
		TestServer.Recorder client = TestServer.connect("tcp://localhost:" + port, "c1", "news");

		new PublishByTopicAction().doAction(TestServer.params("topic", "news", "msg", "hello"));

		assertEquals("news:hello", client.next());
	}

}
