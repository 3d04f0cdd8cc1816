/*
 * Builds the per-connection Netty pipeline for MQTT over TCP. In order: optional TLS at the head,
 * read-idle detection, MQTT decoding and encoding, logging, metrics, and last the MQTT request
 * handler.
 */
package com.ai.ipu.server.mqtt;

import com.ai.ipu.server.connect.config.NettyServerConfig;
import com.ai.ipu.server.connect.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.server.mqtt.metrics.MqttMetricsHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class MqttServerInitializer extends
		ChannelInitializer<SocketChannel> {
	
	private SSLContext sslCtx;
	private int sslCert;
	
	public MqttServerInitializer(SSLContext sslCtx, int sslCert) {
		this.sslCtx = sslCtx;
		this.sslCert = sslCert;
	}
	
	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		
		// Each channel gets a new decoder because MqttDecoder keeps parse state between reads. The
		// encoder singleton is shared.
		MqttDecoder decoder = new MqttDecoder();
		MqttEncoder encoder = MqttEncoder.INSTANCE;

		ChannelPipeline pipeline = ch.pipeline();

		// tls认证
		if (sslCtx != null) {
			// One server-mode SSLEngine per channel. With sslCert 2 the handshake fails unless the
			// client presents a certificate.
			SSLEngine engine = sslCtx.createSSLEngine();
			engine.setUseClientMode(false);
			// 双向认证
			if (sslCert == 2) {
				engine.setNeedClientAuth(true);
			}
			// addFirst keeps TLS ahead of every other handler, so all of them see decrypted bytes.
			pipeline.addFirst("ssl", new SslHandler(engine));
		}

		// 心跳
		pipeline.addLast("idleStateHandler",
				new IdleStateHandler(NettyServerConfig.getChannelIdleTimeout(), 0, 0));
		// The IdleStateHandler above tracks only read idleness in seconds; writer and all-idle are
		// disabled by 0. addAfter puts its event consumer directly behind it.
		pipeline.addAfter("idleStateHandler", "idleEventHandler",
				new ChannelIdleTimeoutHandler());

		// mqtt协议解码|编码
		pipeline.addLast("decoder", decoder);
		pipeline.addLast("encoder", encoder);

		// Placed after the codec, it logs MQTT message objects in both directions rather than raw
		// bytes.
		pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
		
		pipeline.addLast("metrics", new MqttMetricsHandler());

		pipeline.addLast("handler", new NettyMqttServerHandler());
	}

}
