/*
 * Sends one message synchronously to a single client named by client_id. The client id itself
 * serves as the publish topic, with QoS 0 and no queuing on the thread pool.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.util.IpuUtility;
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

public class PublishByIdAction implements IHttpAction {

	public IData doAction(IData params) {
		IData result = new DataMap();
		String content = params.getString("msg");
		String clientId = params.getString("client_id");
		IMqttServerManager mqttServerManager = MqttServerManagerFactory
				.getMqttServerManager();
		IClientMappedEntity clientMappedEntity = mqttServerManager
				.getClientMappedEntity(clientId);
		if (clientMappedEntity != null) {
			Channel channel = clientMappedEntity.getChannel();
			// As in the broadcast action, the message id is the client's remote port.
			int messageId = IpUtil.getRemotePort(channel);
			MqttPublishMessage publishMessage = NettyMqttUtil
					.createMqttPublishMessage(clientId, messageId, content,
							MqttQoS.AT_MOST_ONCE);
			// A send failure is only logged, and the reply still says the task succeeded. Only an
			// unknown client yields the failure message.
			try {
				NettyMqttUtil.publishMessage(channel, publishMessage);
			} catch (Exception e) {
				IpuUtility.error("推送消息给指定人的任务失败:" + e.getMessage());
			}

			result.put("msg", "推送消息给指定人的任务成功");
			return result;
		}
		result.put("msg", "推送消息给指定人的任务失败:[" + clientId + "]客户端不存在");
		return result;
	}
}
