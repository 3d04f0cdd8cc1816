/*
 * Answers each PINGREQ with the PINGRESP that NettyMqttUtil builds, and logs the heartbeat only
 * when PushConfig enables logging.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class PingReqProcesser implements IMqttProcesser {
	private static final ILogger logger = IpuLoggerFactory.createLogger(PingReqProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		Channel channel = ctx.channel();
		// The flag is read on every ping, so a change in the config takes effect on the next
		// heartbeat.
		if (PushConfig.getEnableLog()) {
			logger.debug("Channel["+channel+"]接收到心跳包~");
		}
		return NettyMqttUtil.getMqttPingRespMessage(msg);
	}
}
