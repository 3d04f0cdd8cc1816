/*
 * Paho callback that only logs traffic: the topic, QoS and payload of each arriving message, and
 * the completion state and message of each delivery. When the connection is lost, it closes the
 * owning PahoMqttClient and makes no attempt to reconnect.
 */
package com.ai.ipu.server.mqtt.paho;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 消息接收与发送反馈
 *
 */
public class ReceiveCallback implements MqttCallback {
	protected static final ILogger log = IpuLoggerFactory.createLogger(ReceiveCallback.class);
	private PahoMqttClient mqttClient;

	public ReceiveCallback(PahoMqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public void connectionLost(Throwable cause) {
		log.debug("服务端主动断开连接，关闭客户端连接");
		try {
			// Releases the client; a new connect() on PahoMqttClient is needed to resume.
			mqttClient.close();
		} catch (Exception e) {
			log.error("连接重连异常:" + e.getMessage());
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		log.debug("接收消息主题:" + topic);
		log.debug("接收消息质量:" + message.getQos());
		// The payload is decoded with the platform default charset.
		log.debug("接收消息内容:" + new String(message.getPayload()));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// token.getMessage can throw MqttException, which is why this block catches it.
			MqttMessage mqttMessage = token.getMessage();
			log.debug("交付完成:" + token.isComplete());
			log.debug("反馈消息:" + mqttMessage);
		} catch (MqttException e) {
			log.error("ReceiveCallback 订阅消息异常：" + e.getMessage());
		}
	}
}
