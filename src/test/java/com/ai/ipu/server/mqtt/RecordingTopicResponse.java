/*
 * Records each upstream publish as topic:payload in one static queue shared by every instance, so
 * tests can poll what the server handed to the topic handler; doLog does nothing.
 */
package com.ai.ipu.server.mqtt;

import com.ai.ipu.server.mqtt.topic.ITopicResponse;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Topic handler for the tests: keeps "topic:payload" of each upstream publish. */
public class RecordingTopicResponse implements ITopicResponse {
	/**
	 * Static and never cleared, so a test polling it can also see entries left by earlier tests in
	 * the same JVM.
	 */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception {
		received.add(topic + ":" + NettyMqttUtil.transByteBufToString(publishMessage.payload()));
	}

	public void doLog(String topic, String clientId, String message) {
	}
}
