/*
 * Answers a DISCONNECT by logging the client id NettyAttrUtil holds for the channel, then
 * returning the message that NettyMqttUtil builds from the incoming one.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(DisconnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		log.debug("disconnect by " + NettyAttrUtil.takeClientId(ctx.channel()));
		return NettyMqttUtil.createMqttDisconnectMessage(msg);
	}
}
