package com.ai.ipu.server.mqtt.entity.standard;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * Topic-side mapping in standard mode: the channels subscribed to one topic. The QoS of each
 * subscriber is kept by its ClientMappedEntity.
 */
public class TopicChannelEntity {
    
    private String topic;
    
    private ConcurrentSet<Channel> channels;
    
    public TopicChannelEntity(String topic) {
        this.topic = topic;
        this.channels = new ConcurrentSet<Channel>();
    }
    
    public String getTopic() {
        return topic;
    }
    
    public void addChannel(Channel channel) {
        this.channels.add(channel);
    }
    
    public void removeChannel(Channel channel) {
        this.channels.remove(channel);
    }
    
    /**
     * Returns the live set, not a copy.
     */
    public ConcurrentSet<Channel> getChannels() {
        return channels;
    }
    
}
