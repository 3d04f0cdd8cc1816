/*
 * Maps MQTT message types to handlers through static lookups. Seven built-in processors are fixed
 * once in an unmodifiable map, and each single instance serves all channels. Custom define
 * processors sit in a separate mutable map filled by registerDefineProcesser.
 */
package com.ai.ipu.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MqttProcesserManager {

	private static final Map<MqttMessageType, IMqttProcesser> processers;
	/**
	 * This is a plain HashMap with no synchronization, so registering while lookups run on other
	 * threads is not coordinated.
	 */
	private static final Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = new HashMap<MqttMessageType, IMqttDefineProcesser>(7);

	static {
		Map<MqttMessageType, IMqttProcesser> map = new HashMap<MqttMessageType, IMqttProcesser>(7);
		map.put(MqttMessageType.CONNECT, new ConnectProcesser());
		map.put(MqttMessageType.PUBLISH, new PublishProcesser());
		map.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		map.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		map.put(MqttMessageType.PINGREQ, new PingReqProcesser());
		map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
		map.put(MqttMessageType.PUBACK, new PublishAckProcesser());
		// The map is read-only after this, so the built-in set cannot change at runtime.
		processers = Collections.unmodifiableMap(map);
	}
	
	public static IMqttProcesser getProcesser(MqttMessageType type){
		// This returns null for any type not registered, for example PUBREC or PUBREL.
		return processers.get(type);
	}
	
	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type){
		return defineProcessers.get(type);
	}
	
	public static void registerDefineProcesser(MqttMessageType type,IMqttDefineProcesser defineProcesser){
		// Registering a type again replaces its earlier define processer.
		defineProcessers.put(type, defineProcesser);
	}

}
