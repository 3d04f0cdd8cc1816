package com.ai.ipu.server.mqtt.manager;

import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

/**
 * <b>功能：</b>MQTT服务端客户端管理抽象接口<br>
 */
public interface IMqttServerManager {

    /**
     * 注册client
     */
    void registerClienId(String clientId, Channel channel);

    /**
     * 注销client，解除所有订阅
     */
    void unregisterClientId(String clientId);

    /**
     * client添加订阅
     */
    void subscribe(Channel channel, String topic, MqttQoS qos);

    /**
     * 解除特定客户端与主题的订阅关系
     */
    void unsubscribe(Channel channel, String topic);

    /**
     * 获取客户端管理器
     */
    ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys();

    /**
     * 获取客户端管理器
     */
    IClientMappedEntity getClientMappedEntity(String clientId);

}
