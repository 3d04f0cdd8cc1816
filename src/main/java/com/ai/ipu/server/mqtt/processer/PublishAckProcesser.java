/*
 * Forwards a client's PUBACK to the shared QoS processer from QosManager, which settles the
 * acknowledged QoS 1 message. The channel's client id is read only for the optional debug log. A
 * failure in the QoS processer is logged by message alone, without a stack trace, and the method
 * still returns normally.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.qos.QosManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

/**
 * Handles an incoming PUBACK from a client. It logs the acknowledgement, hands it to the QoS
 * processer and never produces a reply.
 */
public class PublishAckProcesser implements IMqttProcesser {

    private static final ILogger logger = IpuLoggerFactory.createLogger(PublishAckProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        logger.info("receive PubAck..........");
        String clientId = NettyAttrUtil.takeClientId(channel);
        if (PushConfig.getEnableLog()) {
            logger.debug("clientId[" + clientId + "],Channel[" + channel + "]接收到publishAck~");
        }
		// The cast assumes only PUBACK messages are routed to this processer; any other type fails
		// here with a ClassCastException.
		MqttPubAckMessage pubAckMessage = (MqttPubAckMessage) msg;
		logger.info("puback head:" + pubAckMessage.fixedHeader().toString() +"," +pubAckMessage.variableHeader().toString());
		try {
			// Any exception from the QoS processer is caught here, so acknowledgement problems
			// never reach the caller.
			QosManager.getQosProcesser().responseAck(channel, pubAckMessage);
		} catch (Exception e) {
			logger.error("处理QoS1 ACK异常:" + e.getMessage());
		}
		return null;
    }

}
