/*
 * Records, for one client ID in the stable server mode, the topics it subscribes to and the QoS of
 * each. Its channel is fetched from the manager on demand rather than stored.
 */
package com.ai.ipu.server.mqtt.entity.stable;

import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClientMappedEntity implements IClientMappedEntity{
    
    private String clientId;
    
    private Set<String> topics;

    private Map<String, MqttQoS> qosMap;
    
    public ClientMappedEntity(String clientId) {
        this.clientId = clientId;
        this.topics = new HashSet<>();
        this.qosMap = new HashMap<>();
    }
    
    /**
     * The set and the map are updated together so their keys stay the same. Adding an existing
     * topic keeps one set entry and replaces its QoS.
     */
    public void addTopic(String topic, MqttQoS qos) {
        this.topics.add(topic);
        this.qosMap.put(topic, qos);
    }
    
    public void removeTopic(String topic) {
        this.topics.remove(topic);
        this.qosMap.remove(topic);
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The cast assumes the factory returns a StableMqttServerManager; any other manager type makes
     * this line throw ClassCastException.
     */
    public Channel getChannel() {
        StableMqttServerManager mqttServerManager = (StableMqttServerManager) MqttServerManagerFactory.getMqttServerManager();
        return mqttServerManager.getChannel(clientId);
    }

    public Set<String> getTopics() {
        return topics;
    }
    
    public Map<String, MqttQoS> getQosMap() {
        return qosMap;
    }

}
