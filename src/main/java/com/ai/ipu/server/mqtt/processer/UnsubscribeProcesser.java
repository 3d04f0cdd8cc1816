/*
 * Handles an UNSUBSCRIBE request. The channel is removed from each listed topic through the server
 * manager, and then an UNSUBACK built from the request is returned.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        List<String> topics = unsubscribeMessage.payload().topics();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        // Topics are removed one at a time with no exception handling. An exception from the
        // manager leaves the earlier topics unsubscribed and stops the method before any UNSUBACK
        // is built.
        for (String topic : topics) {
            mqttServerManager.unsubscribe(channel, topic);
        }
        MqttUnsubAckMessage unsubAckMessage = NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);
        return unsubAckMessage;
    }

}
