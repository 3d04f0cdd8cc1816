/*
 * Pluggable hooks around one message type: doStart and doProcesser return a boolean, and
 * doProcesser and doEnd also get the ack message. Implementations are registered per type in
 * MqttProcesserManager.
 */
package com.ai.ipu.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface IMqttDefineProcesser {

	public boolean doStart(ChannelHandlerContext ctx, MqttMessage message);

	public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage);

	public void doEnd(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage);

}
