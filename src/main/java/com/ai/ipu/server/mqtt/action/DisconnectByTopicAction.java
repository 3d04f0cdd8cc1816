/*
 * Serves the disconnect-by-topic HTTP action for both manager types. The standard manager keeps
 * channels per topic. The stable manager keeps client ids per topic, which are turned into
 * channels one by one.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.server.mqtt.manager.StandardMqttServerManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes the channel of every subscriber of one topic. The channels are collected first, because
 * each close releases its client and changes the topic's subscribers.
 */
@NonJavaDoc
public class DisconnectByTopicAction implements IHttpAction {

    public IData doAction(IData params) {
        String topic = params.getString("topic");
        IData result = new DataMap();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        List<Channel> channels = new ArrayList<Channel>();
        // 标准模式
        if (mqttServerManager instanceof StandardMqttServerManager) {
            TopicChannelEntity topicChannelEntity = ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntity(topic);
            if (topicChannelEntity != null) {
                channels.addAll(topicChannelEntity.getChannels());
            }
        } else if (mqttServerManager instanceof StableMqttServerManager) {
            // 稳定模式
            TopicClientEntity topicClientEntity = ((StableMqttServerManager) mqttServerManager).getTopicClientEntity(topic);
            if (topicClientEntity != null) {
                // Each subscribed client id is resolved to its current channel through the
                // manager, giving one list entry per id.
                for (String clientId : topicClientEntity.getClientIds()) {
                    channels.add(((StableMqttServerManager) mqttServerManager).getChannel(clientId));
                }
            }
        }
        // An empty list covers an unknown topic, a topic with no subscribers, and a manager of
        // neither type. All of them get the no-topic message.
        if (channels.isEmpty()) {
            result.put("msg", "[" + topic + "]无推送主题");
            return result;
        }
        for (Channel channel : channels) {
            // Each close is only started, and the success message is returned without waiting for
            // the channels to finish closing.
            channel.close();
        }
        result.put("msg", "断开主题连接任务成功[" + topic + "]");
        return result;
    }
}
