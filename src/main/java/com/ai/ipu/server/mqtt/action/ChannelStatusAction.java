/*
 * Reports connection counts as an HTTP action. It returns the collector's channel count, the
 * number of mapped clients, and the number of topic entries from whichever manager type is active.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.metrics.ServerMetricsCollector;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.server.mqtt.manager.StandardMqttServerManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class ChannelStatusAction implements IHttpAction {

    public IData doAction(IData params) {
        IData result = new DataMap();

        result.put("channel_count", ServerMetricsCollector.getChannelCount());

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        result.put("channel_entity_count", mqttServerManager.getClientMappedEntitys().size());
        // Topic entries live in different maps for each manager type. Any manager that is not the
        // standard one is read through the stable cast.
        if (mqttServerManager instanceof StandardMqttServerManager) {
            result.put("topic_entity_count", ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntitys().size());
        } else {
            result.put("topic_entity_count", ((StableMqttServerManager) mqttServerManager).getTopicClientEntitys().size());
        }
        return result;
    }

}
