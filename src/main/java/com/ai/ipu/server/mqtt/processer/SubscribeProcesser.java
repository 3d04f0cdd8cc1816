/*
 * Handles a SUBSCRIBE request. Each topic filter is registered for this channel with the server
 * manager at the QoS the client asked for. The reply is a SUBACK whose granted levels equal the
 * requested ones, listed in the same order. No level is lowered or refused here.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

public class SubscribeProcesser implements IMqttProcesser {

    private transient final static ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
        List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();
        // This list is filled in step with topicFilters, so entry i of the SUBACK answers
        // subscription i.
        List<Integer> grantedQoSLevels = new ArrayList<>(topicFilters.size());
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();

        if (topicFilters != null) {
            for (MqttTopicSubscription topicSubscription : topicFilters) {
                // The requested QoS is granted unchanged. For example, filters a at QoS 1 and b at
                // QoS 0 produce a payload of [1, 0].
                grantedQoSLevels.add(topicSubscription.qualityOfService().value());
                String topic = topicSubscription.topicName();
                // If the manager throws partway through, the topics before it stay subscribed and
                // no SUBACK is returned.
                mqttServerManager.subscribe(channel, topic, topicSubscription.qualityOfService());
            }
        }
        MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
        MqttSubAckMessage subAckMessage = NettyMqttUtil.createMqttSubAckMessage(msg, payload);
        return subAckMessage;
    }
}
