/*
 * Returns the channel metrics that MetricsManager keeps for one connected client, found by
 * client_id through the MQTT server manager.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.metrics.MetricsManager;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class StatisticsForChannelAction implements IHttpAction {

    public IData doAction(IData params) {
        String clientId = params.getString("client_id");

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        // Without a mapped client there is no channel to measure, so a DataMap holding only an
        // X_RESULT_INFO message is returned in place of statistics.
        if (clientMappedEntity == null) {
            IData result = new DataMap();
            result.put("X_RESULT_INFO", "客户端[" + clientId + "]对应连接不存在");
            return result;
        }
        return MetricsManager.takeChannelStatistics(clientMappedEntity.getChannel());
    }

}
