/*
 * Gives the tests a running server and clients that record what they receive. settings writes a
 * Properties XML file and points push.config at it; start binds the server to a free port on a
 * daemon thread and returns once that port accepts a TCP connection. connect and raw open clients
 * whose user name is the client id and whose password, secret, matches the authPassword that
 * settings always writes. params builds the IData the HTTP actions take, tls builds the socket
 * factory for ssl URIs, and Recorder queues each arrival so that a test can wait for it with next.
 */
package com.ai.ipu.server.mqtt;

import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.mqtt.paho.PahoMqttClient;
import com.ai.ipu.server.mqtt.paho.ReceiveCallback;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helpers: a server on a free port, and a client that records what it receives. */
public class TestServer {

	public static int start(AbstractNettyServer server) throws Exception {
		int port;
		// Port 0 asks the OS for a free port; the socket is closed again at once so that the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server.setPort(port);
		// An exception from start() is only printed, so a failed start shows up as the probe below
		// timing out and the test's first connect failing.
		Thread thread = new Thread(() -> {
			try {
				server.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the server thread does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		// Each probe opens and closes a real connection on the server, which UdpLogTest has to
		// skip in its log lines. The port is returned even if no probe ever succeeds.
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
		// Checks the condition at most 100 times with a 50 ms sleep after each failed check, about
		// 5 s in all. It returns without error on timeout, so callers assert the condition again
		// afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/** Points push.config at a new settings file: authPassword secret and the given key, value pairs. */
	public static void settings(String... keyValues) throws Exception {
		Properties properties = new Properties();
		// Set first, so a pair in keyValues named authPassword replaces it.
		properties.setProperty("authPassword", "secret");
		// keyValues is read in pairs; an odd count throws ArrayIndexOutOfBoundsException at the
		// last key. The same applies in params.
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		File file = File.createTempFile("push-config", ".xml");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.storeToXML(out, null);
		}
		System.setProperty("push.config", file.getPath());
	}

	/** HTTP action parameters from key, value pairs. */
	public static IData params(String... keyValues) {
		IData params = new DataMap();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/** A plain Paho client, connected with user name = client id and the configured password. */
	public static MqttAsyncClient raw(String uri, String clientId) throws Exception {
		MqttAsyncClient client = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(clientId);
		options.setPassword("secret".toCharArray());
		// Waits up to 5 s for the connect to complete.
		client.connect(options).waitForCompletion(5000);
		return client;
	}

	/** TLS for a client: trusts the test server's certificate, presents keyStore's when given. */
	public static SocketFactory tls(String keyStore) throws Exception {
		char[] password = "changeit".toCharArray();
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store holds what the client accepts from the server; this store and any client
		// key store both open with the password changeit.
		trust.init(KeyStore.getInstance(new File("src/test/resources/tls/client-trust.p12"), password));
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Without keyStore, null goes to init in place of key managers, so the client has no
		// certificate to present in the handshake.
		if (keyStore != null) {
			keys.init(KeyStore.getInstance(new File(keyStore), password), password);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes init use the default source of randomness.
		context.init(keyStore == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/** A ReceiveCallback that also keeps "topic:payload" of each message. */
	public static class Recorder extends ReceiveCallback {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		public final PahoMqttClient client;
		/**
		 * volatile because Paho writes these fields on its callback thread while the test reads
		 * them on its own thread.
		 */
		public volatile int lastQos;
		public volatile boolean lost;

		public Recorder(PahoMqttClient client) {
			super(client);
			this.client = client;
		}

		@Override
		public void connectionLost(Throwable cause) {
			super.connectionLost(cause);
			lost = true;
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			super.messageArrived(topic, message);
			// lastQos is written before the message is queued, so once next returns a message,
			// lastQos holds that message's QoS unless a later message has arrived.
			lastQos = message.getQos();
			received.add(topic + ":" + new String(message.getPayload(), "UTF-8"));
		}

		public String next() throws InterruptedException {
			// Waits up to 5 s and returns null on timeout, so the caller's assertEquals fails
			// instead of hanging.
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	/** Connects a client with user name = client id, the configured password and a 1 s keep-alive. */
	public static Recorder connect(String uri, String clientId, String... topics) throws Exception {
		// The cast selects the SocketFactory overload; a null factory leaves Paho to pick its
		// default for the URI scheme.
		return connect(uri, clientId, (SocketFactory) null, topics);
	}

	public static Recorder connect(String uri, String clientId, SocketFactory socketFactory, String... topics) throws Exception {
		// A keep-alive of 1 s; WebSocketTest waits 2.5 s on it.
		PahoMqttClient client = new PahoMqttClient(uri, clientId).setUserName(clientId).setPassword("secret").setKeepAliveInterval(1);
		client.getConnectOptions().setSocketFactory(socketFactory);
		Recorder recorder = new Recorder(client);
		// The callback is set before connect, so no early message or connection loss is missed.
		client.setCallback(recorder);
		client.connect();
		if (topics.length > 0) {
			client.subscribe(topics);
		}
		return recorder;
	}

}
