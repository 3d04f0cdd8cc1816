/*
 * Starts a TLS broker with tlsCert=1 and checks two cases: a client that trusts the server
 * certificate receives a publish made through the HTTP action, and a plain tcp client on the same
 * port gets no CONNACK.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.ipu.server.mqtt.action.PublishByTopicAction;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

/** tlsCert=1: the server presents its certificate; clients present none. */
public class TlsServerCertTest {

	@Test
	public void tlsClientIsServedPlainClientIsNot() throws Exception {
		TestServer.settings("tlsCert", "1", "tlsKeyStore", "src/test/resources/tls/server.p12", "tlsKeyStorePassword", "changeit",
				"tlsTrustStore", "src/test/resources/tls/server-trust.p12", "tlsTrustStorePassword", "changeit");
		int port = TestServer.start(new MqttServer());
		TestServer.Recorder client = TestServer.connect("ssl://localhost:" + port, "t1", TestServer.tls(null), "news");
		new PublishByTopicAction().doAction(TestServer.params("topic", "news", "msg", "secret"));
		assertEquals("news:secret", client.next());
		try {
			// Same port over plain TCP: the connect must throw MqttException.
			TestServer.connect("tcp://localhost:" + port, "t2");
			fail("CONNACK without TLS");
		} catch (MqttException expected) {
		}
	}

}
