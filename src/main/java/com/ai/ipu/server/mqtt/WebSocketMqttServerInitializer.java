package com.ai.ipu.server.mqtt;

import com.ai.ipu.server.connect.config.NettyServerConfig;
import com.ai.ipu.server.connect.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.server.mqtt.metrics.MqttMetricsHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Builds the pipeline for MQTT over WebSocket: optional TLS, HTTP codec and the WebSocket
 * handshake on websocketPath, binary frames turned into bytes and back, then the same handlers as
 * MqttServerInitializer.
 */
public class WebSocketMqttServerInitializer extends
		ChannelInitializer<SocketChannel> {

	private SSLContext sslCtx;
	private int sslCert;
	private String websocketPath;

	public WebSocketMqttServerInitializer(SSLContext sslCtx, int sslCert, String websocketPath) {
		this.sslCtx = sslCtx;
		this.sslCert = sslCert;
		this.websocketPath = websocketPath;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();

		// tls认证
		if (sslCtx != null) {
			SSLEngine engine = sslCtx.createSSLEngine();
			engine.setUseClientMode(false);
			// 双向认证
			if (sslCert == 2) {
				engine.setNeedClientAuth(true);
			}
			pipeline.addFirst("ssl", new SslHandler(engine));
		}

		// websocket握手与帧处理
		pipeline.addLast("httpCodec", new HttpServerCodec());
		pipeline.addLast("httpAggregator", new HttpObjectAggregator(65536));
		pipeline.addLast("webSocketHandler",
				new WebSocketServerProtocolHandler(websocketPath, "mqtt, mqttv3.1, mqttv3.1.1"));
		pipeline.addLast("frameDecoder", new MessageToMessageDecoder<BinaryWebSocketFrame>() {
			@Override
			protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame frame, List<Object> out) {
				out.add(frame.content().retain());
			}
		});
		pipeline.addLast("frameEncoder", new MessageToMessageEncoder<ByteBuf>() {
			@Override
			protected void encode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
				out.add(new BinaryWebSocketFrame(buf.retain()));
			}
		});

		// 心跳
		pipeline.addLast("idleStateHandler",
				new IdleStateHandler(NettyServerConfig.getChannelIdleTimeout(), 0, 0));
		pipeline.addAfter("idleStateHandler", "idleEventHandler",
				new ChannelIdleTimeoutHandler());

		// mqtt协议解码|编码
		pipeline.addLast("decoder", new MqttDecoder());
		pipeline.addLast("encoder", MqttEncoder.INSTANCE);

		pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));

		pipeline.addLast("metrics", new MqttMetricsHandler());

		pipeline.addLast("handler", new NettyMqttServerHandler());
	}

}
