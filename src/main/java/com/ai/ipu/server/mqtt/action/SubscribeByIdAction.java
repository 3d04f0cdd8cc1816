/*
 * Subscribes a connected client, named by client_id, to a topic on the server's behalf. The topic,
 * the QoS text and the client are resolved in that order. The subscription then goes through the
 * manager using the client's current channel, and the reply carries only an X_RESULT_INFO message.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.handler.codec.mqtt.MqttQoS;

public class SubscribeByIdAction implements IHttpAction {

    public IData doAction(IData params) {
        String clientId = params.getString("client_id"); // 客户端ID
        String topic = params.getString("topic"); // 订阅的主题
        String qos = params.getString("qos"); // 订阅质量等级

        if (topic == null) {
            IpuUtility.error("参数异常：订阅主题为空!");
        }

        IData result = new DataMap();
        MqttQoS mqttQoS = null;
        // Enum valueOf matches the constant name, so "AT_LEAST_ONCE" is accepted. "1", any other
        // text or a missing qos throws instead and falls back to AT_MOST_ONCE.
        try {
            mqttQoS = MqttQoS.valueOf(qos);
        } catch (Exception e) {
            mqttQoS = MqttQoS.AT_MOST_ONCE;
        }

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        if (clientMappedEntity == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            mqttServerManager.subscribe(clientMappedEntity.getChannel(), topic, mqttQoS);
            result.put("X_RESULT_INFO", clientId + "订阅主题成功:" + topic);
        }
        return result;
    }

}
