/*
 * Makes the MQTT pipeline carry its packets inside binary WebSocket frames. After the parent has
 * built its handlers, this class inserts HTTP decoding, request aggregation and the WebSocket
 * handshake on websocketPath. It then adds a decoder that unwraps incoming frames into byte
 * buffers for the MQTT codec, and an encoder that wraps outgoing buffers back into frames.
 */
package com.ai.ipu.server.mqtt;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Builds the pipeline for MQTT over WebSocket: the pipeline of MqttServerInitializer, with the
 * HTTP codec, the WebSocket handshake on websocketPath and the frame/bytes conversion placed
 * between the optional TLS and the idle detection.
 */
public class WebSocketMqttServerInitializer extends MqttServerInitializer {

	private String websocketPath;

	public WebSocketMqttServerInitializer(SSLContext sslCtx, int sslCert, String websocketPath) {
		super(sslCtx, sslCert);
		this.websocketPath = websocketPath;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// The parent must run first because every addBefore below anchors on idleStateHandler,
		// which the parent adds; Netty throws NoSuchElementException for an unknown base name.
		super.initChannel(ch);
		// Each insert lands directly before idleStateHandler, so the final order is httpCodec,
		// httpAggregator, webSocketHandler, frameDecoder, frameEncoder, then idleStateHandler.
		ChannelPipeline pipeline = ch.pipeline();

		// websocket握手与帧处理
		pipeline.addBefore("idleStateHandler", "httpCodec", new HttpServerCodec());
		// Gathers the handshake request, up to 65536 bytes, into one full request, which the
		// WebSocket protocol handler needs.
		pipeline.addBefore("idleStateHandler", "httpAggregator", new HttpObjectAggregator(65536));
		// Only a handshake on websocketPath is upgraded, and it may offer any of the three listed
		// MQTT subprotocols.
		pipeline.addBefore("idleStateHandler", "webSocketHandler",
				new WebSocketServerProtocolHandler(websocketPath, "mqtt, mqttv3.1, mqttv3.1.1"));
		pipeline.addBefore("idleStateHandler", "frameDecoder", new MessageToMessageDecoder<BinaryWebSocketFrame>() {
			@Override
			protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame frame, List<Object> out) {
				// retain is needed because the decoder releases the frame once decode returns; the
				// extra reference keeps the content alive for the MQTT decoder downstream.
				out.add(frame.content().retain());
			}
		});
		pipeline.addBefore("idleStateHandler", "frameEncoder", new MessageToMessageEncoder<ByteBuf>() {
			@Override
			protected void encode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
				// retain balances the release the encoder applies to buf after encode, so the
				// frame takes over a live reference.
				out.add(new BinaryWebSocketFrame(buf.retain()));
			}
		});
	}

}
