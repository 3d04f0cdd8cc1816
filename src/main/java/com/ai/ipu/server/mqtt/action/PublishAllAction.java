/*
 * Broadcasts one text message to every mapped client. It queues one send task per client on the
 * HTTP action thread pool, so the request returns before delivery.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.HttpActionManager;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

public class PublishAllAction implements IHttpAction {

	public IData doAction(IData params) {
		final String content = params.getString("msg");
		IMqttServerManager mqttServerManager = MqttServerManagerFactory
				.getMqttServerManager();
		final ConcurrentMap<String, IClientMappedEntity> clientMappedEntitys = mqttServerManager
				.getClientMappedEntitys();
		// This catch sits outside the loop, so a failure while handing a task to the pool stops
		// the remaining submissions. It is only logged, and the success message is still returned.
		try {
			for (final IClientMappedEntity clientMappedEntity : clientMappedEntitys
					.values()) {
				HttpActionManager.executeActionByThreadPool(new Runnable() {
					public void run() {
						Channel channel = clientMappedEntity.getChannel();
						// The message id is the client's remote port: a client connected from port
						// 51234 gets id 51234. The topic is the fixed string all, with QoS 0.
						int messageId = IpUtil.getRemotePort(channel);
						MqttPublishMessage publishMessage = NettyMqttUtil
								.createMqttPublishMessage("all", messageId,
										content, MqttQoS.AT_MOST_ONCE);
						try {
							NettyMqttUtil.publishMessage(channel,
									publishMessage);
						} catch (Exception e) {
							IpuUtility.error("推送消息异常" + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e1) {
			IpuUtility.error("推送消息异常" + e1.getMessage());
		}

		IData result = new DataMap();
		result.put("msg", "推送消息给所有人的任务成功");
		return result;
	}
}
