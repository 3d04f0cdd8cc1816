/*
 * Starts both MQTT servers and a small HTTP front end, using ports and the WebSocket path read
 * from PushConfig. The TCP and WebSocket servers each start on their own thread, and then the JDK
 * HttpServer listens on httpPort. For each request, the path names a class in the action package
 * and the decoded query becomes its parameters. The action's result is returned as UTF-8 text, or
 * the exception message with status 500.
 */
package com.ai.ipu.server.mqtt.example;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.connect.util.ConnectServerManager;
import com.ai.ipu.server.mqtt.MqttServer;
import com.ai.ipu.server.mqtt.WebSocketMqttServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The host's part: starts MQTT over TCP (port), MQTT over WebSocket (websocketPort, websocketPath)
 * and the HTTP actions (httpPort): GET /PublishByTopicAction?topic=news&amp;msg=hello runs
 * com.ai.ipu.server.mqtt.action.PublishByTopicAction with the query as its parameters.
 */
public class MqttServerStart {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(PushConfig.getValue("port"));
		int httpPort = Integer.parseInt(PushConfig.getValue("httpPort"));
		// Both ports are recorded in ConnectServerManager before any server starts.
		ConnectServerManager.setServerPort(port);
		ConnectServerManager.setHttpPort(httpPort);

		MqttServer mqttServer = new MqttServer();
		mqttServer.setPort(port);
		WebSocketMqttServer webSocketServer = new WebSocketMqttServer(PushConfig.getValue("websocketPath"));
		webSocketServer.setPort(Integer.parseInt(PushConfig.getValue("websocketPort")));
		for (AbstractNettyServer server : new AbstractNettyServer[] { mqttServer, webSocketServer }) {
			// Each start runs on its own thread, so one server's start, whether it blocks or
			// fails, does not hold up the next or the HTTP listener; a failure is only printed.
			new Thread(() -> {
				try {
					server.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}

		// A backlog of 0 makes the JDK use its system default.
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
		httpServer.createContext("/", MqttServerStart::handle);
		httpServer.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String text;
		try {
			IData params = new DataMap();
			String query = exchange.getRequestURI().getRawQuery();
			// A request without a query yields no parameters. Splitting with limit 2 keeps later
			// '=' signs in the value, so a=b=c gives a mapped to "b=c", and a bare key maps to the
			// empty string.
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
			// The leading slash is dropped, so /PublishByTopicAction becomes PublishByTopicAction;
			// an unknown name throws ClassNotFoundException and ends as a 500 response.
			String name = exchange.getRequestURI().getPath().substring(1);
			IHttpAction action = (IHttpAction) Class.forName("com.ai.ipu.server.mqtt.action." + name).getDeclaredConstructor().newInstance();
			// String.valueOf turns a null result into the text "null" instead of throwing.
			text = String.valueOf(action.doAction(params));
		} catch (Exception e) {
			status = 500;
			// An exception with no message still gives a body, the text "null".
			text = String.valueOf(e.getMessage());
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// The length is the byte count of the UTF-8 body, not the character count, so multi-byte
		// text is sent whole.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

}
