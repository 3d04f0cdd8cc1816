/*
 * Records one client's subscriptions for the standard manager: the client id, its channel, the
 * topic entities it joined and the QoS it asked for on each topic. addTopic and removeTopic keep
 * both sides in step, adding or removing this channel on the shared TopicChannelEntity held by
 * StandardMqttServerManager while updating the local set and map.
 */
package com.ai.ipu.server.mqtt.entity.standard;

import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.manager.StandardMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientMappedEntity implements IClientMappedEntity {

    private final String clientId;
    private final Channel channel;
    /**
     * Holds topic entities rather than topic names; StandardMqttServerManager.unregisterClientId
     * walks this set and removes the channel from each entity.
     */
    private final Set<TopicChannelEntity> topics = new ConcurrentSet<TopicChannelEntity>();
    private final Map<String, MqttQoS> qosMap = new HashMap<String, MqttQoS>();

    public ClientMappedEntity(String clientId, Channel channel) {
        this.clientId = clientId;
        this.channel = channel;
    }

    /**
     * 绑定client的topic订阅
     */
    public void addTopic(String topic, MqttQoS qos) {
        // The cast means this only runs when the factory chose the standard manager. The topic
        // entity must already exist in that manager's map, since addChannel is called on it
        // directly; StandardMqttServerManager.subscribe creates it before calling here.
        StandardMqttServerManager standardMqttServerManager = (StandardMqttServerManager)MqttServerManagerFactory.getMqttServerManager();
        TopicChannelEntity topicChannelEntity = standardMqttServerManager.getTopicChannelEntity(topic);
        topicChannelEntity.addChannel(channel);
        topics.add(topicChannelEntity);
        qosMap.put(topic, qos);
    }

    /**
     * 解除client的topic订阅
     */
    public void removeTopic(String topic) {
        StandardMqttServerManager standardMqttServerManager = (StandardMqttServerManager)MqttServerManagerFactory.getMqttServerManager();
        TopicChannelEntity topicChannelEntity = standardMqttServerManager.getTopicChannelEntity(topic);
        topicChannelEntity.removeChannel(channel);
        topics.remove(topicChannelEntity);
        qosMap.remove(topic);
    }

    public String getClientId() {
        return clientId;
    }

    public Channel getChannel() {
        return channel;
    }

    public Set<TopicChannelEntity> getTopics() {
        return topics;
    }

    public Map<String, MqttQoS> getQosMap() {
        return qosMap;
    }

}
