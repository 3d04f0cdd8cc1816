package com.ai.ipu.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Map;
import java.util.Set;

/**
 * Per-client record of subscribed topics and their QoS, keyed by client id.
 */
public interface IClientMappedEntity {
    
    public void addTopic(String topic, MqttQoS qos);
    
    public void removeTopic(String topic);
    
    public String getClientId();
    
    public Channel getChannel();
    
    /**
     * Element type is left open; callers handle both String (stable) and TopicChannelEntity
     * (standard) elements.
     */
    public Set<?> getTopics();
    
    public Map<String, MqttQoS> getQosMap();
    
}
