/*
 * Provides the default QoS 1 handling. monitorAck does nothing. responseAck deletes the
 * acknowledged message id from a map in the "SSN_CACHE" Redis cache, stored under the client's own
 * key.
 */
package com.ai.ipu.server.mqtt.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.qos.IQosProcesser;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefaultQosProcesser implements IQosProcesser  {

	protected static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultQosProcesser.class);

	@Override
	public void monitorAck(Channel channel, MqttPublishMessage publishMessage)throws Exception {
	}

	@Override
	public void responseAck(Channel channel, MqttPubAckMessage publishAckMessage)throws Exception {
		log.info("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId());
		// For example, client "dev1" acknowledging message 42 uses key "dev1_qos1" and removes the
		// element "42".
		String key = NettyAttrUtil.takeClientId(channel) + "_qos1";
		try {
			IRedisCache cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "SSN_CACHE");
			int messageId = publishAckMessage.variableHeader().messageId();
			// The delete result is only logged; a false result, such as an id that is not present,
			// changes nothing.
			boolean result = cache.delMapElement(key, new String[]{String.valueOf(messageId)});

			log.debug("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId() + "从redis中删除状态:" + result);
		} catch (Exception e) {
			log.error("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId() + "处理时出错", e);
		}
	}
}
