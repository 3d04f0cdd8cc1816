/*
 * Builds Netty MQTT control packets (CONNACK, PINGRESP, DISCONNECT, PUBACK, SUBACK, UNSUBACK,
 * PUBLISH) and writes publish messages to a channel. Each builder takes its fixed header from
 * createMqttFixedHeader and passes it to MqttMessageFactory.newMessage, together with a variable
 * header and payload taken from the request where there is one. PINGRESP and DISCONNECT are kept
 * in static fields after the first build, and the same instance is returned afterwards.
 * publishMessage registers QoS 1 messages with the QoS processor before writing, so their
 * acknowledgement can be tracked, and closes the channel if a write fails.
 */
package com.ai.ipu.server.mqtt.util;

import com.ai.ipu.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.server.mqtt.qos.QosManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NettyMqttUtil {

    /**
     * Built on the first getMqttDisconnectMessage call from that call's request header, then
     * returned to every later caller.
     */
    private static MqttMessage DISCONNECT = null;

    /**
     * Built on the first getMqttPingRespMessage call from that call's request header, then
     * returned to every later caller.
     */
    private static MqttMessage PING_RESP = null;

    /**
     * 创建报文头
     *
     * @param messageType 报文类型
     * @return
     */
    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType, MqttFixedHeader reqFixedHeader) {
        // PUBREL, SUBSCRIBE and UNSUBSCRIBE get QoS AT_LEAST_ONCE, as MQTT requires; every other
        // branch sets AT_MOST_ONCE. CONNECT, CONNACK and PUBACK always get no flags and a remaining
        // length of 0.
        switch (messageType) {
        case CONNECT:
        case CONNACK:
        case PUBACK:
            return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
        case PUBREC:
        case PUBCOMP:
        case SUBACK:
        case UNSUBACK:
        case PINGREQ:
        case PINGRESP:
        case DISCONNECT:
            if (reqFixedHeader == null) {
                return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
            }
            // These types copy the request's remaining length; for example, a PINGREQ header with
            // remaining length 0 gives a PINGRESP header with 0.
            return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, reqFixedHeader.remainingLength());
        case PUBREL:
        case SUBSCRIBE:
        case UNSUBSCRIBE:
            if (reqFixedHeader != null && reqFixedHeader.isRetain()) {
                return new MqttFixedHeader(messageType, reqFixedHeader.isDup(), MqttQoS.AT_LEAST_ONCE, reqFixedHeader.isRetain(),
                        reqFixedHeader.remainingLength());
            }
            return new MqttFixedHeader(messageType, false, MqttQoS.AT_LEAST_ONCE, false, 0);
        default:
            if (reqFixedHeader != null) {
                reqFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
            }
            return reqFixedHeader;
        }
    }

    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType) {
        return createMqttFixedHeader(messageType, null);
    }

    /**
     * 创建ConnAck报文
     *
     * @param returnCode     链接返回码
     * @param sessionPresent
     * @return
     */
    public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        // CONNACK has no request header to copy, so the one-argument overload passes null and the
        // CONNECT/CONNACK branch sets remaining length 0.
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.CONNACK);
        MqttConnAckVariableHeader variableHeader = new MqttConnAckVariableHeader(returnCode, sessionPresent);
        return (MqttConnAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * 创建PingResp报文
     *
     * @param message
     * @return
     */
    public static MqttMessage createMqttPingRespMessage(MqttMessage message) {
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.PINGRESP, message.fixedHeader());
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
        // Only the first caller's message shapes the cached header; the arguments of later calls
        // are ignored.
        if (PING_RESP == null) {
            PING_RESP = createMqttPingRespMessage(message);
        }
        return PING_RESP;
    }

    /**
     * 创建Disconnect报文
     *
     * @param message
     */
    public static MqttMessage createMqttDisconnectMessage(MqttMessage message) {
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.DISCONNECT, message.fixedHeader());
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    public static MqttMessage getMqttDisconnectMessage(MqttMessage message) {
        if (DISCONNECT == null) {
            DISCONNECT = createMqttDisconnectMessage(message);
        }
        return DISCONNECT;
    }

    /**
     * 创建PubAck报文
     *
     * @param message
     * @return
     */
    public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage message) {
        // The request header is passed, but the PUBACK branch ignores it and builds a fresh one;
        // only the message id is carried over, so the client can match the acknowledgement to its
        // publish.
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.PUBACK, message.fixedHeader());
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        return (MqttPubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * 创建SubAck报文
     *
     * @param message
     * @return
     */
    public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage message, MqttSubAckPayload payload) {
        // SUBACK is built without the request header, so its remaining length is 0; the payload
        // carries the granted QoS list, and the message id ties the reply to the SUBSCRIBE.
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.SUBACK);
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        return (MqttSubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * 创建UnsubAck报文
     *
     * @param message
     * @return
     */
    public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage message) {
        // The reply reuses the request's message id and copies the unsubscribed topic list from
        // the request into its payload.
        MqttFixedHeader fixedHeader =
                createMqttFixedHeader(MqttMessageType.UNSUBACK, message.fixedHeader());
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        List<String> topics = message.payload().topics();
        MqttUnsubscribePayload payload = new MqttUnsubscribePayload(topics);
        return (MqttUnsubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content) {
        // Defaults to QoS 0, a level at which MQTT carries no packet id, so messageId has no
        // effect on the wire.
        return createMqttPublishMessage(topic, messageId, content, MqttQoS.AT_MOST_ONCE);
    }

    /**
     * 创建一个Publish报文
     *
     * @param messageId 报文ID(QoS为1或2时有用)
     * @param qosLevel  QoS等级
     * @param content   消息关联的载荷
     * @return
     */
    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId,
                                                              String content,
                                                              MqttQoS qosLevel) {
        // getBytes() uses the platform default charset, and wrappedBuffer wraps that array without
        // copying it.
        ByteBuf payload = Unpooled.wrappedBuffer(content.getBytes());
        return (MqttPublishMessage) createMqttMessage(topic, messageId,
                payload, qosLevel, MqttMessageType.PUBLISH);
    }

    public static MqttMessage createMqttMessage(String topic, int messageId,
                                                ByteBuf payload, MqttQoS qosLevel, MqttMessageType messageType) {
        // The caller's type goes into the fixed header, but the variable header is always a
        // publish header holding topic and id; remaining length is set to 0 and DUP and RETAIN to
        // false.
        MqttFixedHeader fixedHeader =
                new MqttFixedHeader(messageType, false, qosLevel, false, 0);
        MqttPublishVariableHeader variableHeader =
                new MqttPublishVariableHeader(topic, messageId);
        return MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    public static String transByteBufToString(ByteBuf payload) throws UnsupportedEncodingException {
        // Reads the readable bytes from the reader index; the reader index advances.
        byte[] byteArray = new byte[payload.readableBytes()];
        payload.readBytes(byteArray);
        String result = new String(byteArray, MqttServerConstant.ENCODE);
        return result;
    }

    public static void publishMessage(Channel channel, MqttPublishMessage publishMessage) throws Exception {
        MqttQoS qosLevel = publishMessage.fixedHeader().qosLevel();
        // Only QoS 1 gets extra work; QoS 0 and QoS 2 share the default branch and are written
        // directly.
        switch (qosLevel) {
        case AT_LEAST_ONCE:
            // 如果QoS为1，需要首先放入ACK队列中
            IQosProcesser qosProcesser = QosManager.getQosProcesser();
            // Registering before the write means an acknowledgement that arrives quickly still
            // finds the message tracked; registration happens even when the channel turns out to
            // be closed.
            qosProcesser.monitorAck(channel, publishMessage);
            // A write to a closed channel is skipped, and the caller gets no error.
            if (channel.isOpen()) {
                // CLOSE_ON_FAILURE closes the channel if the write fails, rather than leaving the
                // failure unhandled.
                channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
            break;
        default:
            if (channel.isOpen()) {
                channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
            break;
        }
    }
}
