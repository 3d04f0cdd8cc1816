package com.ai.ipu.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Default IMqttDefineProcesser whose doStart and doProcesser return true and whose doEnd does
 * nothing. Subclasses override only the hooks they need.
 */
public abstract class AbstractDefineProcesser implements IMqttDefineProcesser{

	@Override
	public boolean doStart(ChannelHandlerContext ctx, MqttMessage message) {
		return true;
	}

	@Override
	public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage) {
		return true;
	}
	
	@Override
	public void doEnd(ChannelHandlerContext ctx, MqttMessage message, MqttMessage ackMessage) {

	}

}
