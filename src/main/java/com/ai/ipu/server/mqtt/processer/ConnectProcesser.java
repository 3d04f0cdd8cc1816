/*
 * Handles an MQTT CONNECT and returns a CONNACK, or null once it has already written a refusal and
 * closed the channel itself. The checks run in order: non-empty client id, protocol level 3.1 or
 * 3.1.1, then a host limit or user/password check. Next, any existing channel for the same client
 * id is closed and the new channel is registered. In cluster mode a route entry is also stored.
 * Any failing step sends a refusal code with a CLOSE listener, so the client receives the reason
 * before the channel closes.
 */
package com.ai.ipu.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.auth.AuthManager;
import com.ai.ipu.server.connect.auth.IAuthenticator;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.router.RouteEntity;
import com.ai.ipu.server.connect.router.ServerRouteManager;
import com.ai.ipu.server.connect.util.ConnectServerManager;
import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.connect.util.NettyHttpUtil;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.server.mqtt.util.LogUtil;
import com.ai.ipu.server.mqtt.util.MqttServerConstant;
import com.ai.ipu.server.mqtt.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

public class ConnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		LogUtil.debug(log, "enter connectProcess");

		Channel channel = ctx.channel();
		MqttConnectMessage msg = (MqttConnectMessage) message;

		// cleanSession is used only to set sessionPresent on refusals.
		boolean cleanSession = msg.variableHeader().isCleanSession();// 清除session标志
		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();// 获取连接 clientId
		// A null or empty client id is refused outright; no id is assigned by the server.
		if (clientId == null || clientId.length() == 0) {
			// Every refusal built here reports sessionPresent as the inverse of the client's
			// cleanSession flag.
			MqttConnAckMessage badId = this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, !cleanSession);
			// CLOSE runs after the write finishes, so the refusal reaches the client before the
			// channel shuts.
			ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "clientId is null");
			return null;
		}

		// 客户 clientId 缓存到链接属性中
		NettyAttrUtil.saveClientId(channel, clientId);
		// 判断协议版本
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel() && msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// The client id has already been saved on the channel when this refusal is sent.
			MqttConnAckMessage badProto = this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, !cleanSession);
			ctx.writeAndFlush(badProto).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "bad protocol version:" + msg.variableHeader().version());
			return null;
		}

		String host = IpUtil.getRemoteHost(channel);
		try {
			// When the host is limited, authenticate is skipped and the connection goes ahead.
			// Otherwise authenticate decides, and on failure it has already written its own
			// refusal, so this only returns null.
			if (!NettyHttpUtil.isHostLimit(host) && !authenticate(ctx, msg, clientId)) {
				LogUtil.debug(log, "valid false;clientId:" + clientId);
				return null;
			}
		} catch (Exception e1) {
			// The exception here may come from either the host check or authenticate, and both
			// lead to SERVER_UNAVAILABLE.
			log.error(ConnectServerManager.takeServerPort() + " 客户端IP限制异常", e1);
			MqttConnAckMessage unavailable = this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession);
			ctx.writeAndFlush(unavailable).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
		IClientMappedEntity oldClientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
		if (oldClientMappedEntity != null) {
			LogUtil.debug(log, "close old channel;clientId:" + clientId + ";traceId:" + oldClientMappedEntity.getChannel().hashCode());
			// 重复连接情况下，仅仅需要关闭原有的连接，不需要触发层层异常，下线等操作
			// 原有连接的channel通过channelId指定时候不会触发，客户端层面closeFuture
			MqttServerTool.setReleaseFlag(oldClientMappedEntity.getChannel().id(), false);
			// Closing the old channel lets registerClienId below map the client id to this
			// channel.
			oldClientMappedEntity.getChannel().close();
		}
		
		mqttServerManager.registerClienId(clientId, channel);
		try {
			if (PushConfig.isCluster()) {
				// 缓存客户端的信息
				String localHost = IpUtil.getLocalHost(channel);
				// A false result refuses the client with SERVER_UNAVAILABLE even though it is
				// already registered locally above.
				if (!ServerRouteManager.registerRouteServer(clientId, new RouteEntity(clientId, localHost, ConnectServerManager.takeHttpPort()))) {
					ctx.writeAndFlush(this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession)).addListener(ChannelFutureListener.CLOSE);
					LogUtil.debug(log, "cache client info error;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			// Any exception in the cluster step is logged and the client is refused with
			// SERVER_UNAVAILABLE, as when the route is refused.
			log.error("判断是否集群模式异常", e);
			ctx.writeAndFlush(this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, !cleanSession)).addListener(ChannelFutureListener.CLOSE);
			return null;
		}
		LogUtil.logConnect(log, channel);
		LogUtil.debug(log, "[clientId:" + clientId + "] build connAck Message success");

		LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:" + ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:"
				+ ctx.channel().isWritable());

		LogUtil.debug(log, channel, MqttServerConstant.LogCode.connCode, msg.toString());

		// 构建连接应答数据
		// No session is kept: registerClienId starts every client without one.
		MqttConnAckMessage connAckMessage = this.connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, false);
		return connAckMessage;
	}

	/**
	 * Accepts a client only if the CONNECT carries a user name and the authenticator approves it.
	 * A missing user name is refused with BAD_USER_NAME_OR_PASSWORD, even when a password is
	 * present. On either refusal it writes the CONNACK and closes the channel itself, then returns
	 * false. On success it saves the user name on the channel.
	 */
	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		Channel channel = ctx.channel();
		boolean cleanSession = msg.variableHeader().isCleanSession();
		if (msg.variableHeader().hasUserName()) {
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			// The password string stays null unless the password flag is set, but the raw password
			// bytes are still passed to checkValid.
			String password = null;
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}
			if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password, msg.payload().passwordInBytes())) {
				ctx.writeAndFlush(this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, !cleanSession)).addListener(ChannelFutureListener.CLOSE);
				LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName:" + msg.payload().userName());
				return false;
			} else {
				// 客户 用户名 缓存到链接属性中
				NettyAttrUtil.saveUserName(channel, msg.payload().userName());
				// 认证成功
			}
		} else {
			ctx.writeAndFlush(this.connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, !cleanSession)).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName is null,variableHeader:" + msg.variableHeader().toString());
			return false;
		}
		return true;
	}

	/**
	 * 构建返回连接消息
	 * 
	 * @param returnCode
	 *            返回码
	 * @param sessionPresent
	 *            是否有进行存储
	 * @return 连接应答消息
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		// The refusal paths pass !cleanSession, and the single success path passes false.
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}
}
