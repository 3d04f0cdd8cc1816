package com.ai.ipu.server.mqtt.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 订阅接口
 */
public interface ITopicResponse {
    /**
     * 处理订阅
     *
     * @param topic
     * @param channel
     * @param publishMessage
     * @throws Exception
     */
    void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception;

    /**
     * 处理日志
     *
     * @param topic
     * @param clientId
     * @param message
     * @throws Exception
     */
    void doLog(String topic, String clientId, String message) throws Exception;
}
