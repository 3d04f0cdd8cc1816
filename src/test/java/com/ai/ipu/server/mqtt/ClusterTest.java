/*
 * Checks, with the cluster setting on, that ServerRouteManager holds a route for a client only
 * while the client is connected.
 */
package com.ai.ipu.server.mqtt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ai.ipu.server.connect.router.ServerRouteManager;
import com.ai.ipu.server.mqtt.action.DisconnectByIdAction;

import org.junit.Test;

/** With cluster=true a client's route is registered on connect, removed on release and by DisconnectById. */
public class ClusterTest {

	@Test
	public void routesFollowClients() throws Exception {
		// Set before the server starts, so that server runs in cluster mode.
		TestServer.settings("cluster", "true");
		String uri = "tcp://localhost:" + TestServer.start(new MqttServer());
		TestServer.Recorder released = TestServer.connect(uri, "r1");
		assertNotNull(ServerRouteManager.getRouteServer("r1"));
		released.client.disconnect();
		// The server releases a client after a client-side disconnect asynchronously, so the test
		// waits. DisconnectByIdAction has already removed the route when it returns, so no wait is
		// needed there.
		TestServer.waitFor(() -> ServerRouteManager.getRouteServer("r1") == null);
		assertNull(ServerRouteManager.getRouteServer("r1"));

		TestServer.connect(uri, "r2");
		assertNotNull(ServerRouteManager.getRouteServer("r2"));
		new DisconnectByIdAction().doAction(TestServer.params("client_id", "r2"));
		assertNull(ServerRouteManager.getRouteServer("r2"));
	}

}
