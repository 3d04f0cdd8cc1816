package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

/** Job 9, tlsCert=2: the client must present a certificate the server's trust store holds. */
public class TlsClientCertTest {

	@Test
	public void clientWithoutCertificateIsRefused() throws Exception {
		System.setProperty("push.config", "src/test/resources/tls2-config.xml");
		String uri = "ssl://localhost:" + TestServer.start(new MqttServer());
		try {
			TestServer.connect(uri, "t1", TestServer.tls(null));
			fail("connected without a client certificate");
		} catch (MqttException expected) {
		}
		assertTrue(TestServer.connect(uri, "t2", TestServer.tls("src/test/resources/tls/client.p12")).client.isConnected());
	}

}
