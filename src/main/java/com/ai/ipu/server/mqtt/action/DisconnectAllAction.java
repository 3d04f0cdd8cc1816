/*
 * Closes the channel of every client in the manager's client map and answers with a fixed success
 * message.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentMap;

public class DisconnectAllAction implements IHttpAction {

    public IData doAction(IData params) {
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        ConcurrentMap<String, IClientMappedEntity> clientMappedEntityMap = mqttServerManager.getClientMappedEntitys();
        for (IClientMappedEntity clientMappedEntity : clientMappedEntityMap.values()) {
            Channel channel = clientMappedEntity.getChannel();
            // Each close is only started, not awaited, so the reply can come before the
            // disconnects. The message is the same even when the map is empty.
            channel.close();
        }
        IData result = new DataMap();
        result.put("msg", "断开所有连接的任务成功");
        return result;
    }

}
