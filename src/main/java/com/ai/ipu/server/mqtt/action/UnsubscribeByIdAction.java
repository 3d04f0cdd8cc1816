/*
 * Removes one topic subscription from a connected client named by client_id, going through the
 * MQTT server manager with the client's channel. Unlike subscribing, no QoS is read, and the reply
 * holds only an X_RESULT_INFO text saying whether the client had a connection.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class UnsubscribeByIdAction implements IHttpAction {

    public IData doAction(IData params) {
        String clientId = params.getString("client_id"); // 客户端ID
        String topic = params.getString("topic"); // 取消订阅的主题

        if (topic == null) {
            IpuUtility.error("参数异常：取消订阅主题为空!");
        }

        IData result = new DataMap();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        // An unknown client leaves all subscriptions untouched; the reply only reports the missing
        // connection.
        if (clientMappedEntity == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            mqttServerManager.unsubscribe(clientMappedEntity.getChannel(), topic);
            result.put("X_RESULT_INFO", clientId + "取消订阅主题成功:" + topic);
        }
        return result;
    }

}
