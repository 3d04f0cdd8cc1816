/*
 * Publishes one message to every subscriber of a topic, each with its own QoS, queuing one send
 * task per subscriber on the HTTP action pool. The standard manager is walked by channel, and the
 * client is resolved through the channel's client-id attribute. The stable manager is walked by
 * client id, and the channel is resolved from it. The reply goes out once the tasks are queued,
 * not when messages arrive.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.HttpActionManager;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.server.mqtt.manager.StandardMqttServerManager;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.Set;

public class PublishByTopicAction implements IHttpAction {

	public IData doAction(IData params) {
		final String content = params.getString("msg");
		final String topic = params.getString("topic");
		IData result = new DataMap();
		final IMqttServerManager mqttServerManager = MqttServerManagerFactory
				.getMqttServerManager();
		// 标准模式
		if (mqttServerManager instanceof StandardMqttServerManager) {
			TopicChannelEntity topicChannelEntity = ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntity(topic);
			// An unknown topic returns early with the no-topic message. A topic with an empty
			// channel set falls through to the success message.
			if (topicChannelEntity == null) {
				result.put("msg", "无推送主题");
				return result;
			}
			ConcurrentSet<Channel> channels = topicChannelEntity.getChannels();
			for (final Channel channel : channels) {
				HttpActionManager.executeActionByThreadPool(new Runnable() {
					public void run() {
						int messageId = IpUtil.getRemotePort(channel);
						// The client may be gone by the time the task runs; a missing entry skips
						// the send.
						IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(NettyAttrUtil.takeClientId(channel));
						if (clientMappedEntity == null) {
							return;
						}
						// The QoS comes from the client's own per-topic subscription map.
						MqttQoS qos = clientMappedEntity.getQosMap().get(topic);
						MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
						try {
							NettyMqttUtil.publishMessage(channel, publishMessage);
						} catch (Exception e) {
							IpuUtility.error("推送消息给topic的任务失败:" + e.getMessage());
						}
					}
				});
			}
		} else if (mqttServerManager instanceof StableMqttServerManager) {
			// 稳定模式
			final TopicClientEntity topicClientEntity = ((StableMqttServerManager) mqttServerManager).getTopicClientEntity(topic);
			if (topicClientEntity == null) {
				result.put("msg", "无推送主题");
				return result;
			}
			Set<String> clientIds = topicClientEntity.getClientIds();
			for (final String clientId : clientIds) {
				HttpActionManager.executeActionByThreadPool(new Runnable() {
					public void run() {
						Channel channel = ((StableMqttServerManager) mqttServerManager).getChannel(clientId);
						// The client id may no longer map to a channel by the time the task runs.
						if (channel == null) {
							return;
						}
						int messageId = IpUtil.getRemotePort(channel);
						// In stable mode the per-client QoS is kept on the topic entry, keyed by
						// client id.
						MqttQoS qos = topicClientEntity.getQosMap().get(clientId);
						MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
						try {
							NettyMqttUtil.publishMessage(channel, publishMessage);
						} catch (Exception e) {
							IpuUtility.error("推送消息给topic的任务失败:" + e.getMessage());
						}
					}
				});
			}
		}
		// Also reached when the manager is of neither type, in which case nothing was queued.
		// Exceptions from queuing are not caught in this method and propagate.
		result.put("msg", "推送消息给指定主题的任务成功");
		return result;
	}
}
