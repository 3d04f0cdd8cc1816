/*
 * Paho callback that restores a lost connection. On connectionLost it closes the PahoMqttClient,
 * calls connect() to build a new client, then subscribe() to replay the stored topics. Those
 * subscriptions have to be replayed because the options default to a clean session. Message
 * arrival and delivery completion are only logged.
 */
package com.ai.ipu.server.mqtt.paho;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * callback实现类，注意所有接口实现方法不能阻塞，否则会导致发送消息后无服务端反馈
 *
 */
public class ReconnectCallback implements MqttCallback {
    protected static final ILogger log = IpuLoggerFactory.createLogger(ReconnectCallback.class);
    private PahoMqttClient mqttClient;

    public ReconnectCallback(PahoMqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    @Override
    public void connectionLost(Throwable cause) {
        log.debug("服务端主动断开连接，触发重连逻辑");
        log.debug("连接重连信息:" + cause.getMessage());
        try {
            // This order is required: close the old client, connect a new one, then subscribe on
            // that new client. If any step throws, the error is logged and no further attempt is
            // made.
            mqttClient.close();
            mqttClient.connect();
            mqttClient.subscribe();// 每次重连后需要重新订阅所有主题
        } catch (Exception e) {
            log.error("连接重连异常:" + e.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        log.debug("接收消息主题:" + topic);
        log.debug("接收消息质量:" + message.getQos());
        log.debug("接收消息内容:" + new String(message.getPayload()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        log.debug("交付完成：" + token.isComplete());
    }
}
