package com.ai.ipu.server.mqtt.example;

import com.ai.ipu.server.mqtt.paho.PahoMqttClient;
import com.ai.ipu.server.mqtt.paho.ReceiveCallback;

import java.util.Arrays;

/**
 * Client example. Arguments: host:port clientId password topic... It connects, subscribes to the
 * topics, publishes one message to the first, and keeps running; pushed messages show in
 * ReceiveCallback's debug log.
 */
public class MqttClientExample {

	public static void main(String[] args) throws Exception {
		PahoMqttClient client = new PahoMqttClient(args[0], args[1]);
		client.setUserName(args[1]).setPassword(args[2]);
		client.setCallback(new ReceiveCallback(client));
		client.connect();
		String[] topics = Arrays.copyOfRange(args, 3, args.length);
		client.subscribe(topics);
		client.publish(topics[0], "hello from " + args[1]);
		Thread.currentThread().join();
	}

}
