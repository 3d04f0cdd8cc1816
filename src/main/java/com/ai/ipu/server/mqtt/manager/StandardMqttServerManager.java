/*
 * Keeps subscription state for the standard server type: client id to a ClientMappedEntity that
 * holds the client's channel, and topic to a TopicChannelEntity holding the subscribed channels.
 * Clients must be registered before they can subscribe or unsubscribe. The client entity itself
 * adds or removes its channel on the topic entity, while this class creates topic entries and
 * deletes them once no channel is left.
 */
package com.ai.ipu.server.mqtt.manager;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.util.ConnectServerManager;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.standard.ClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.standard.TopicChannelEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <b>功能：</b>MQTT服务端客户端管理实现<br>
 */

public class StandardMqttServerManager implements IMqttServerManager {

    private static final ConcurrentMap<String, IClientMappedEntity> clientTopicMapped = new ConcurrentHashMap<String, IClientMappedEntity>();
    private static final ConcurrentMap<String, TopicChannelEntity> topicChannelMapped = new ConcurrentHashMap<String, TopicChannelEntity>();
    private static StandardMqttServerManager standardMqttServerManager;

    private StandardMqttServerManager() {
    }

    public static StandardMqttServerManager getInstance() {
        if (standardMqttServerManager == null) {
            standardMqttServerManager = new StandardMqttServerManager();
        }
        return standardMqttServerManager;
    }

    public void registerClienId(String clientId, Channel channel) {
        if (channel == null || clientId == null) {
            return;
        }
        // Re-registering an id removes the old entity and takes its channel off every topic before
        // a fresh entity is stored for the new channel.
        IClientMappedEntity ce = getClientMappedEntity(clientId);
        if (ce != null) {
            unregisterClientId(ce.getClientId());
        }
        ce = new ClientMappedEntity(clientId, channel);
        clientTopicMapped.put(clientId, ce);
    }

    public void unregisterClientId(String clientId) {
        if (clientId == null) {
            return;
        }
        IClientMappedEntity ce = clientTopicMapped.remove(clientId);
        if (ce == null) {
            return;
        }
        Set<TopicChannelEntity> topics = (Set<TopicChannelEntity>) ce.getTopics();
        // Each topic the client held loses the client's channel, and a topic whose channel set
        // becomes empty is dropped from topicChannelMapped.
        for (TopicChannelEntity te : topics) {
            te.removeChannel(ce.getChannel());
            if (te.getChannels().isEmpty()) {
                topicChannelMapped.remove(te.getTopic());
            }
        }
    }

    public void subscribe(Channel channel, String topic, MqttQoS qos) {
        if (channel == null || topic == null) {
            return;
        }
        /**
         * 注册topic, 这里存在多个client订阅了同一个topic的情况，
         * 在订阅了topic后，则会保存client与topic的关系，并建立topic与同一个topic的client的关系。
         */
        String clientId = NettyAttrUtil.takeClientId(channel);
        // A missing entity means the id was never registered or was already removed; the failure
        // is reported with the server port and nothing is subscribed.
        IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
        if (clientMappedEntity == null) {
            IpuUtility.error(ConnectServerManager.takeServerPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
            return;
        }
        // The topic entry must exist before addTopic, which fetches it from this map and adds the
        // channel to it; swapping these two calls would give addTopic a null entity.
        topicChannelMapped.computeIfAbsent(topic, TopicChannelEntity::new);
        clientMappedEntity.addTopic(topic, qos);
    }

    /**
     * 解除特定客户端与主题的订阅关系
     */
    public void unsubscribe(Channel channel, String topic) {
        if (channel == null || topic == null) {
            return;
        }
        String clientId = NettyAttrUtil.takeClientId(channel);
        IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
        if (clientMappedEntity == null) {
            IpuUtility.error(ConnectServerManager.takeServerPort() + " " + clientId + "客户端取消订阅" + topic + "失败");
            return;
        }
        TopicChannelEntity topicChannelEntity = topicChannelMapped.get(topic);
        // An unknown topic returns before removeTopic, so the client's own record is left
        // unchanged.
        if (topicChannelEntity == null) {
            return;
        }
        clientMappedEntity.removeTopic(topic);
        // removeTopic has just taken this channel off the entity. Example: with two clients on
        // topic t, the entry for t is removed only when the second one unsubscribes.
        if (topicChannelEntity.getChannels().isEmpty()) {
            topicChannelMapped.remove(topic);
        }
    }

    public ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys() {
        return clientTopicMapped;
    }

    public IClientMappedEntity getClientMappedEntity(String clientId) {
        return clientTopicMapped.get(clientId);
    }

    public ConcurrentMap<String, TopicChannelEntity> getTopicChannelEntitys() {
        return topicChannelMapped;
    }

    public TopicChannelEntity getTopicChannelEntity(String topic) {
        return topicChannelMapped.get(topic);
    }

}
