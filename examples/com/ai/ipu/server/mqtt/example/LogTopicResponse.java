package com.ai.ipu.server.mqtt.example;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.topic.ITopicResponse;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Example topic handler, named for topic "order" in topic-action.xml: logs what a client publishes.
 * Users supply their own handlers.
 */
public class LogTopicResponse implements ITopicResponse {
	private static final ILogger log = IpuLoggerFactory.createLogger(LogTopicResponse.class);

	public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception {
		doLog(topic, NettyAttrUtil.takeClientId(channel), NettyMqttUtil.transByteBufToString(publishMessage.payload()));
	}

	public void doLog(String topic, String clientId, String message) throws Exception {
		log.info("主题[" + topic + "]收到[" + clientId + "]的消息:" + message);
	}

}
