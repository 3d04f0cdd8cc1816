package com.ai.ipu.server.mqtt.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Pluggable hook for tracking outgoing QoS 1 publishes until the client acknowledges them.
 * QosManager supplies the implementation.
 */
public interface IQosProcesser {

	/**
	 * 监控已发布的QoS1消息的ACK
	 * @param channel
	 * @param publishMessage
	 * @throws Exception
	 */
	void monitorAck(Channel channel, MqttPublishMessage publishMessage)throws Exception;

	/**
	 * 处理收到的QoS1 ACK
	 * @param channel
	 * @param publishAckMessage
	 * @throws Exception
	 */
	void responseAck(Channel channel, MqttPubAckMessage publishAckMessage)throws Exception;

}
