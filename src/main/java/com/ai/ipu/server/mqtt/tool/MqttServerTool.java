/*
 * Tracks a per-channel release flag and removes a client's registrations when its connection is
 * released. The flag map stores only false values, so setReleaseFlag and isReleaseFlag share one
 * concurrent map in which any channel without an entry reads as released. releaseClient reads the
 * client id from the channel, drops the cluster route first when clustering is on, and then
 * unregisters the id from the MQTT server manager. getMqttQoS looks up the QoS a client recorded
 * for a topic in its mapped entity.
 */
package com.ai.ipu.server.mqtt.tool;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.router.ServerRouteManager;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttServerTool {
    protected static final ILogger log = IpuLoggerFactory.createLogger(MqttServerTool.class);

    private static final ConcurrentMap<ChannelId, Boolean> releaseFlagMap = new ConcurrentHashMap<>();

    /**
     * Defaults to true for a channel id never passed to setReleaseFlag, or last set to true.
     */
    public static boolean isReleaseFlag(ChannelId channelId) {
        return releaseFlagMap.get(channelId) == null ? true : releaseFlagMap.get(channelId);
    }

    public static void setReleaseFlag(ChannelId channelId, boolean flag) {
        // No entry reads as true, so only false is stored and the map does not keep closed channels.
        if (flag) {
            releaseFlagMap.remove(channelId);
        } else {
            releaseFlagMap.put(channelId, flag);
        }
    }

    /**
     * 释放终端连接，及集群对应参数
     *
     * @param channel
     */
    public static void releaseClient(Channel channel) {
        final String clientId = NettyAttrUtil.takeClientId(channel);
        // Without a client id neither the cluster route nor the manager entry can be addressed, so
        // the method returns before touching either.
        if (clientId == null || "".equals(clientId)) {
            return;
        }
        // A cluster unregister failure is only logged, so the local unregisterClientId below still
        // runs.
        try {
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e) {
            log.error("集群注销异常：" + e.getMessage());
        }
        MqttServerManagerFactory.getMqttServerManager().unregisterClientId(clientId);
    }

    public static MqttQoS getMqttQoS(String clientId, String topic) {
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        // A client unknown to the manager, and a topic with no recorded QoS, both fall back to QoS
        // 0 (AT_MOST_ONCE).
        if (clientMappedEntity == null) {
            return MqttQoS.AT_MOST_ONCE;
        }
        MqttQoS qos = clientMappedEntity.getQosMap().get(topic);
        if (qos == null) {
            return MqttQoS.AT_MOST_ONCE;
        }
        return qos;
    }
}
