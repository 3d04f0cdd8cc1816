/*
 * Answers an HTTP action by listing the MQTT topics a connected client is subscribed to. It reads
 * client_id, looks the client up through the manager obtained from MqttServerManagerFactory, and
 * returns either an X_RESULT_INFO message when no mapping exists or a "topics" entry holding a
 * comma-separated list.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.Set;

@NonJavaDoc
public class QueryTopicByIdAction implements IHttpAction {

    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        // A missing client_id is reported through IpuUtility.error before any lookup is attempted.
        if (clientId == null) {
            IpuUtility.error("参数异常：客户端ID为空!");
        }
        IData result = new DataMap();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        if (clientMappedEntity == null) {
            result.put("X_RESULT_INFO", "客户端[" + clientId + "]对应连接不存在");
            return result;
        }
        
        // Elements are plain topic strings (stable mode) or TopicChannelEntity objects (standard
        // mode); both are written as the topic name.
        Set<?> topicEntities = clientMappedEntity.getTopics();
        StringBuilder buff = new StringBuilder();
        for (Object topic : topicEntities) {
            if (topic instanceof TopicChannelEntity) {
                buff.append(((TopicChannelEntity)topic).getTopic()).append(",");
            } else {
                buff.append(topic).append(",");
            }
        }
        // Drops the trailing separator, so topics a and b build "a,b," and become "a,b". A client
        // with no topics yields an empty string, and the order follows the set's iteration order.
        if (buff.length() > 0) {
            buff.setLength(buff.length() - 1);
        }
        result.put("topics", buff.toString());
        return result;
    }
}
