/*
 * Starts a TLS broker that requires client certificates and checks two cases: a client holding
 * only a trust store is refused, and one presenting client.p12 connects.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

/** tlsCert=2: the client must present a certificate the server's trust store holds. */
public class TlsClientCertTest {

	@Test
	public void clientWithoutCertificateIsRefused() throws Exception {
		TestServer.settings("tlsCert", "2", "tlsKeyStore", "src/test/resources/tls/server.p12", "tlsKeyStorePassword", "changeit",
				"tlsTrustStore", "src/test/resources/tls/server-trust.p12", "tlsTrustStorePassword", "changeit");
		String uri = "ssl://localhost:" + TestServer.start(new MqttServer());
		try {
			// This context has a trust store but no key managers, so the client sends no
			// certificate and connect must throw MqttException.
			TestServer.connect(uri, "t1", TestServer.tls(null));
			fail("connected without a client certificate");
		} catch (MqttException expected) {
		}
		assertTrue(TestServer.connect(uri, "t2", TestServer.tls("src/test/resources/tls/client.p12")).client.isConnected());
	}

}
