/*
 * Wraps a Paho MqttClient with connect options, a will message, a callback and a remembered
 * subscription list. Setters return this, so options chain before connect(). connect() always
 * builds a fresh MqttClient from the stored host, id, options, will and callback. Every other call
 * (subscribe, publish, reconnect, close and so on) uses that client, so connect() must come first.
 * The last topics and QoS passed to subscribe are kept, so that subscribe() can replay them after
 * a new connect and publish can pick a matching QoS.
 */
package com.ai.ipu.server.mqtt.paho;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * paho库客户端操作入口
 *
 */
public class PahoMqttClient {
	private MqttClient mqttClient;// 客户端对象
	private String host;// 连接host （ip:port）
	private String clientId;// 客户端唯一标识 clientId
	/**
	 * Set only by subscribe(String[], int[]); read by the no-argument subscribe, by unsubscribe
	 * and by publish.
	 */
	private String[] topics;// 订阅的主题
	private int[] qos;// 与主题对应的服务质量
	private MqttCallback callback;// 回调接口
	private MqttConnectOptions connOptions;// 连接参数
	/**
	 * Used together with closePayload as the will; it is set only when both are non-null at
	 * connect time.
	 */
	private String closeTopic;// 客户端主动断开连接时要在这个主题上告知服务端，topic
	private String closePayload;// 客户端主动断开连接时要在这个主题上告知服务端，content

	/**
	 * 
	 * @param host
	 *            连接host
	 * @param clientid
	 *            客户端id
	 */
	public PahoMqttClient(String host, String clientid) {
		this.host = host.contains("://") ? host : "tcp://" + host;
		this.clientId = clientid;
		connOptions = new MqttConnectOptions();
		connOptions.setCleanSession(true);// 默认开启
		// Defaults are a 60-second connect timeout and a 6-second keep-alive; the setters can
		// change them before connect().
		this.setConnectionTimeout(60);
		this.setKeepAliveInterval(6);
	}

	public MqttConnectOptions getConnectOptions() {
		return connOptions;
	}

	public PahoMqttClient setUserName(String userName) {
		connOptions.setUserName(userName);
		return this;
	}

	public PahoMqttClient setPassword(String password) {
		connOptions.setPassword(password.toCharArray());
		return this;
	}

	public PahoMqttClient setConnectionTimeout(int connectionTimeout) {
		connOptions.setConnectionTimeout(connectionTimeout);
		return this;
	}

	public PahoMqttClient setKeepAliveInterval(int keepAliveInterval) {
		connOptions.setKeepAliveInterval(keepAliveInterval);
		return this;
	}

	public PahoMqttClient setWill(String closeTopic, String closePayload) {
		this.closeTopic = closeTopic;
		this.closePayload = closePayload;
		return this;
	}

	public PahoMqttClient setCallback(MqttCallback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * 创建新的客户端对象并连接服务端，设置遗嘱消息与回调接口；关闭后需要重连时须重新调用此接口
	 * 
	 * @throws MqttException
	 */
	public void connect() throws MqttException {
		// Each call replaces mqttClient with a new instance held in in-memory persistence, so
		// nothing survives a restart; after close() this is the way to connect again.
		mqttClient = new MqttClient(host, clientId, new MemoryPersistence());
		if (closeTopic != null && closePayload != null) {
			// The will is sent with QoS 0 and the retained flag set. Because it is stored in
			// connOptions, it stays in force for every later connect.
			connOptions.setWill(mqttClient.getTopic(closeTopic), closePayload.getBytes(), 0, true);
		}
		if (callback != null) {
			// A callback set after connect() is not attached until the next connect().
			mqttClient.setCallback(callback);
		}
		mqttClient.connect(connOptions);
	}

	/**
	 * 订阅消息
	 * 
	 * @param topics
	 *            主题集合
	 * @param qos
	 *            服务质量集合，与topics一一对应
	 * @throws MqttException
	 */
	public void subscribe(String[] topics, int[] qos) throws MqttException {
		// These lists are stored before the broker call, so they are kept even if subscribing
		// throws.
		this.topics = topics;
		this.qos = qos;
		mqttClient.subscribe(topics, qos);
	}

	public void subscribe(String[] topics) throws MqttException {
		// New int arrays already hold 0, so every topic gets QoS 0; the loop only makes that
		// explicit.
		int[] qos = new int[topics.length];
		for (int i = 0; i < qos.length; i++) {
			qos[i] = 0;
		}
		subscribe(topics, qos);
	}

	/**
	 * Replays the last stored lists; ReconnectCallback uses this after it builds a new connection.
	 */
	public void subscribe() throws MqttException {
		subscribe(this.topics, this.qos);
	}

	/**
	 * 使用当前客户端对象重新连接服务端
	 * 
	 * @throws MqttException
	 */
	public void reconnect() throws MqttException {
		// Unlike connect(), this reuses the current MqttClient and its options.
		mqttClient.reconnect();// 重连
	}

	public void unsubscribe() throws MqttException {
		mqttClient.unsubscribe(topics);
	}

	public void disconnect() throws MqttException {
		mqttClient.disconnect();// 断开连接
	}

	public boolean isConnected() {
		return mqttClient.isConnected();
	}

	/**
	 * 关闭客户端并释放资源
	 */
	public void close() throws MqttException {
		mqttClient.close();
	}

	public void publish(String topic, String content) throws MqttPersistenceException, MqttException {
		MqttMessage message = new MqttMessage(content.getBytes());
		// The QoS comes from an exact string match in the subscribed list, with no wildcard
		// matching. With topics {"a","b"} and qos {0,1}, publishing to "b" uses QoS 1, and "c"
		// uses 0.
		int idx = topics == null ? -1 : Arrays.asList(topics).indexOf(topic);
		if (idx > -1) {
			message.setQos(qos[idx]);
		} else {
			message.setQos(0);
		}
		mqttClient.publish(topic, message);
	}
}
