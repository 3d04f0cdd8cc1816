/*
 * Keeps subscription state for the stable server type in three static maps: client id to its
 * client entity, topic to the TopicClientEntity listing subscriber ids with their QoS, and client
 * id to channel. subscribe and unsubscribe update the client side and the topic side together,
 * creating entries on demand and dropping them once they are empty, and a new registration
 * replaces any earlier record for the same id. Channels are reachable only through
 * clientChannelMapped, which only registerClienId fills.
 */
package com.ai.ipu.server.mqtt.manager;

import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.stable.ClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.stable.TopicClientEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <b>功能：</b>MQTT服务端客户端管理实现<br>
 */

public class StableMqttServerManager implements IMqttServerManager {

    private static final ConcurrentMap<String, IClientMappedEntity> clientTopicMapped = new ConcurrentHashMap<String, IClientMappedEntity>();
    private static final ConcurrentMap<String, TopicClientEntity> topicClientMapped = new ConcurrentHashMap<String, TopicClientEntity>();
    private static final ConcurrentMap<String, Channel> clientChannelMapped = new ConcurrentHashMap<String, Channel>();
    private static StableMqttServerManager mqttServerManager;

    private StableMqttServerManager() {
    }

    /**
     * The maps are static, so state is shared even across separately created instances.
     */
    public static StableMqttServerManager getInstance() {
        if (mqttServerManager == null) {
            mqttServerManager = new StableMqttServerManager();
        }
        return mqttServerManager;
    }

    public void registerClienId(String clientId, Channel channel) {
        if (channel == null || clientId == null) {
            return;
        }
        IClientMappedEntity ce = getClientMappedEntity(clientId);
        if (ce != null) {
            // A repeat registration for the same id first tears down the old record and its topic
            // subscriptions, so the new entity starts with no topics.
            unregisterClientId(ce.getClientId());
        }
        ce = new ClientMappedEntity(clientId);
        clientTopicMapped.put(clientId, ce);
        clientChannelMapped.put(clientId, channel);
    }

    public void unregisterClientId(String clientId) {
        if (clientId == null) {
            return;
        }
        // Both entries are removed before the loop, so each unsubscribe call below finds no client
        // entity and only takes the id read from the old channel out of each topic's subscriber
        // list, dropping topics left empty. Nothing is cleaned up unless a channel and an entity
        // were both stored.
        Channel channel = clientChannelMapped.remove(clientId);
        IClientMappedEntity ce = clientTopicMapped.remove(clientId);
        if (channel == null || ce == null) {
            return;
        }
        // The stable client entity keeps topic names as strings, hence this cast.
        Set<String> topics = (Set<String>) ce.getTopics();
        for (String topic : topics) {
            unsubscribe(channel, topic);
        }
    }

    public void subscribe(Channel channel, String topic, MqttQoS qos) {
        if (channel == null || topic == null) {
            return;
        }
        /**
         * 注册topic, 这里存在多个client订阅了同一个topic的情况，
         * 在订阅了topic后，则会保存client与topic的关系，并建立topic与同一个topic的client的关系，
         * 所以存在两个变量
         */
        String clientId = NettyAttrUtil.takeClientId(channel);
        // Unlike registration, subscribing creates a missing client entity but does not record the
        // channel in clientChannelMapped.
        IClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
        if (clientMappedEntity == null) {
            clientMappedEntity = new ClientMappedEntity(clientId);
            clientTopicMapped.put(clientId, clientMappedEntity);
        }
        clientMappedEntity.addTopic(topic, qos);

        /**
         * 注册topic中的client
         */
        TopicClientEntity topicClientEntity = topicClientMapped.computeIfAbsent(topic, TopicClientEntity::new);
        topicClientEntity.addClient(clientId, qos);
    }

    /**
     * 解除特定客户端与主题的订阅关系
     */
    public void unsubscribe(Channel channel, String topic) {
        if (channel == null || topic == null) {
            return;
        }
        String clientId = NettyAttrUtil.takeClientId(channel);
        IClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
        if (clientMappedEntity != null) {
            clientMappedEntity.removeTopic(topic);
            // Example: a client subscribed to a and b that unsubscribes from a keeps its entity;
            // once removeTopic also takes b out and its topic set is empty, the entity leaves
            // clientTopicMapped.
            if (clientMappedEntity.getTopics().isEmpty()) {
                clientTopicMapped.remove(clientId);
            }
        }
        TopicClientEntity topicClientEntity = topicClientMapped.get(topic);
        if (topicClientEntity != null) {
            topicClientEntity.removeClient(clientId);
            if (topicClientEntity.getClientIds().isEmpty()) {
                topicClientMapped.remove(topic);
            }
        }
    }

    public ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys() {
        return clientTopicMapped;
    }

    public IClientMappedEntity getClientMappedEntity(String clientId) {
        return clientTopicMapped.get(clientId);
    }

    public Channel getChannel(String clientId) {
        return clientChannelMapped.get(clientId);
    }

    public ConcurrentMap<String, Channel> getClientChannelMapped() {
        return clientChannelMapped;
    }

    public TopicClientEntity getTopicClientEntity(String topic) {
        return topicClientMapped.get(topic);
    }

    public ConcurrentMap<String, TopicClientEntity> getTopicClientEntitys() {
        return topicClientMapped;
    }

}
