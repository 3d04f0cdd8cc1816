package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.server.mqtt.action.PublishByTopicAction;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import org.junit.Test;

public class PublishByTopicTest {

	@Test
	public void subscriberReceivesPush() throws Exception {
		int port = TestServer.start(new MqttServer());
		TestServer.Recorder client = TestServer.connect("tcp://localhost:" + port, "c1", "news");

		IData params = new DataMap();
		params.put("topic", "news");
		params.put("msg", "hello");
		new PublishByTopicAction().doAction(params);

		assertEquals("news:hello", client.next());
	}

}
