/*
 * Handles an incoming PUBLISH by branching on its QoS level. QoS 0 and QoS 1 both pass the message
 * to a topic handler, either one configured for the topic or the default one. QoS 1 also returns a
 * PUBACK, but only when the topic is configured to flush and the channel is still open. The
 * returned message is the reply given back to the caller, and QoS 2 always yields null.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.config.TopicActionConfig;
import com.ai.ipu.server.connect.util.ConnectServerManager;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.topic.ITopicResponse;
import com.ai.ipu.server.mqtt.topic.TopicResponseManager;
import com.ai.ipu.server.mqtt.util.LogUtil;
import com.ai.ipu.server.mqtt.util.MqttServerConstant;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PublishProcesser implements IMqttProcesser {

    private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        LogUtil.debug(log, channel, MqttServerConstant.LogCode.receiveCode, msg.toString());
        // This stays null for QoS 0, for QoS 2 and for QoS 1 messages that get no acknowledgement,
        // so those calls return null.
        MqttPubAckMessage pubAckMessage = null;
        MqttQoS qos = msg.fixedHeader().qosLevel();
        switch (qos) {
            case AT_MOST_ONCE:
                receivedPublishQos0(channel, publishMessage);
                break;
            case AT_LEAST_ONCE:
                pubAckMessage = receivedPublishQos1(channel, publishMessage);
                break;
            case EXACTLY_ONCE:
                pubAckMessage = receivedPublishQos2(channel, publishMessage);
                break;
            default:
                break;
        }
        return pubAckMessage;
    }

    private void receivedPublishQos0(Channel channel, MqttPublishMessage publishMessage) {
        String topic = publishMessage.variableHeader().topicName();
        dealDefineReceive(topic,channel,publishMessage);
    }

    /**
     * The handler class is looked up by the topic text before its first "-", but only when that
     * "-" is past index 0. For example, "order-123" looks up "order", while "order" and "-abc"
     * look up the whole topic. A failed config lookup is logged at debug and treated like having
     * no class. A null or empty class name falls back to the default handler, and if that handler
     * is also absent, nothing happens.
     */
    private void dealDefineReceive(String topic,Channel channel,MqttPublishMessage publishMessage){
        try {
            String className = null;
            try {
            	if(topic!=null && topic.indexOf("-")>0){
                    className = TopicActionConfig.getClass(topic.substring(0,topic.indexOf("-")));
            	}else{
            		className = TopicActionConfig.getClass(topic);
            	}
            }catch (Exception e) {
                log.debug("没有使用topic-action.xml："+e.getMessage());
            }
            if (className == null || "".equals(className)) {
                ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
                if (defaultTopicResponse != null) {
                    // Rewinding the payload lets the handler read it from the start, whatever was
                    // read from the buffer earlier.
                    publishMessage.payload().resetReaderIndex();
                    defaultTopicResponse.doResponse(topic, channel, publishMessage);
                }
            } else {
                ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
                if (topicResponse != null) {
                    publishMessage.payload().resetReaderIndex();
                    topicResponse.doResponse(topic, channel, publishMessage);
                }
            }
        }catch (Exception e){
            log.error(ConnectServerManager.takeServerPort() + " topic定制化异常",e);
        }
    }

    /**
     * The topic handler runs before the acknowledgement decision, so the payload is processed even
     * when no PUBACK is sent.
     */
    private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttPublishMessage publishMessage) {
        String topic = publishMessage.variableHeader().topicName();
        dealDefineReceive(topic,channel,publishMessage);
        try {
            // Topics not marked to flush in the topic config get no PUBACK at all.
            if(!TopicActionConfig.isFlush(topic)){
                return null;
            }
            MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);
            if (channel.isOpen()) {
                if (PushConfig.getEnableLog()) {
                    log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());
                }
                return pubAckMessage;
            } else {
                String clientId = NettyAttrUtil.takeClientId(channel);
                throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
            }
        }catch (Exception e){
            log.error(ConnectServerManager.takeServerPort() + " topic定制化异常",e);
        }
        return null;
    }

    private MqttPubAckMessage receivedPublishQos2(Channel channel, MqttPublishMessage publishMessage) {
        //do nothings, qos=2 暂不支持
        return null;
    }

}
