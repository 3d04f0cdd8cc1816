/*
 * Handles one MQTT message type on a channel and returns a reply message, or null.
 */
package com.ai.ipu.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface IMqttProcesser {

	MqttMessage process(ChannelHandlerContext ctx, MqttMessage message);

}
