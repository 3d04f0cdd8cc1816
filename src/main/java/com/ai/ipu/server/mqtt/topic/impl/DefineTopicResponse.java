/*
 * Another no-op ITopicResponse: doResponse and doLog both return at once without acting, although
 * each declares Exception.
 */
package com.ai.ipu.server.mqtt.topic.impl;

import com.ai.ipu.server.mqtt.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 类对应方法响应
 */
public class DefineTopicResponse implements ITopicResponse {

    @Override
    public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception {

    }

    @Override
    public void doLog(String topic, String clientId, String message) throws Exception {
    }
}
