/*
 * Holds the reverse index for one topic: the IDs of the clients subscribed to it and each client's
 * QoS, kept as a set plus a map with matching keys.
 */
package com.ai.ipu.server.mqtt.entity.stable;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TopicClientEntity {
    
    private String topic;
    
    private Set<String> clientIds;
    
    private Map<String, MqttQoS> qosMap;
    
    public TopicClientEntity(String topic) {
        this.topic = topic;
        this.clientIds = new HashSet<>();
        this.qosMap = new HashMap<>();
    }
    
    public String getTopic() {
        return topic;
    }
    
    public void addClient(String clientId, MqttQoS qos) {
        // Both collections change under the instance lock, so code that holds this lock never sees
        // a client in one collection but not the other. The getters return the live collections
        // without taking the lock.
        synchronized (this) {
            this.clientIds.add(clientId);
            this.qosMap.put(clientId, qos);
        }
    }
    
    public void removeClient(String clientId) {
        synchronized (this) {
            this.clientIds.remove(clientId);
            this.qosMap.remove(clientId);
        }
    }
    
    public Set<String> getClientIds() {
        return clientIds;
    }
    
    public Map<String, MqttQoS> getQosMap() {
        return qosMap;
    }
    
}
