package com.ai.ipu.server.mqtt;

import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.mqtt.paho.PahoMqttClient;
import com.ai.ipu.server.mqtt.paho.ReceiveCallback;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: a server on a free port, and a client that records what it receives. */
public class TestServer {

	public static int start(AbstractNettyServer server) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server.setPort(port);
		Thread thread = new Thread(() -> {
			try {
				server.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		waitFor(() -> {
			try (Socket socket = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return port;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/** A ReceiveCallback that also keeps "topic:payload" of each message. */
	public static class Recorder extends ReceiveCallback {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public Recorder(PahoMqttClient client) {
			super(client);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			super.messageArrived(topic, message);
			received.add(topic + ":" + new String(message.getPayload(), "UTF-8"));
		}

		public String next() throws InterruptedException {
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	/** Connects a client with user name = client id and the configured password. */
	public static Recorder connect(String uri, String clientId, String... topics) throws Exception {
		PahoMqttClient client = new PahoMqttClient(uri, clientId).setUserName(clientId).setPassword("ipu");
		Recorder recorder = new Recorder(client);
		client.setCallback(recorder);
		client.connect();
		if (topics.length > 0) {
			client.subscribe(topics);
		}
		return recorder;
	}

}
