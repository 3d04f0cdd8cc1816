/*
 * No-op ITopicResponse: both callbacks take their arguments and do nothing, and
 * TopicResponseManager hands it out as the default handler.
 */
package com.ai.ipu.server.mqtt.topic.impl;

import com.ai.ipu.server.mqtt.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 默认订阅
 */
public class DefaultTopicResponse implements ITopicResponse {

    @Override
    public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) {
    }

    @Override
    public void doLog(String topic, String clientId, String message) throws Exception {

    }
}
