/*
 * Counts business traffic, meaning PUBLISH messages only, in both directions and at three levels:
 * per channel, per client id when one is known, and server-wide. bizRead and bizWrite read the
 * MQTT fixed header and ignore every other message type. For each PUBLISH they add one message and
 * the payload byte length to the channel, client and server collectors in turn.
 */
package com.ai.ipu.server.mqtt.metrics;

import com.ai.ipu.server.connect.metrics.ChannelMetricsCollector;
import com.ai.ipu.server.connect.metrics.ClientMetricsCollector;
import com.ai.ipu.server.connect.metrics.MetricsHandler;
import com.ai.ipu.server.connect.metrics.ServerMetricsCollector;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class MqttMetricsHandler extends MetricsHandler {

	protected void bizRead(ChannelHandlerContext ctx, Object message, String clientId) throws Exception {

		Channel channel = ctx.channel();
		MqttMessage msg = (MqttMessage) message;
		MqttMessageType type = msg.fixedHeader().messageType();

		// The cast below holds only inside this PUBLISH branch.
		if (type == MqttMessageType.PUBLISH) { // 业务消息，计算读取的业务字节
			MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
			ByteBuf bytebuf = publishMessage.payload();
			// The read size is the payload buffer's capacity, while bizWrite uses readableBytes;
			// the two counts agree only when the buffer is exactly full.
			int readLength = bytebuf.capacity();

			ChannelMetricsCollector.incrementBizRead(channel);
			ChannelMetricsCollector.incrementBizReadByte(channel, readLength);

			// Client counters are skipped when no client id is given; channel and server counters
			// still count the message.
			if (clientId != null) {
				ClientMetricsCollector.incrementBizRead(clientId);
				ClientMetricsCollector.incrementBizReadByte(clientId, readLength);
			}

			ServerMetricsCollector.incrementBizRead();
			ServerMetricsCollector.incrementBizReadByte(readLength);
		}

	}

	protected void bizWrite(ChannelHandlerContext ctx, Object message, ChannelPromise promise, String clientId) throws Exception {

		Channel channel = ctx.channel();
		MqttMessage msg = (MqttMessage) message;
		MqttMessageType type = msg.fixedHeader().messageType();

		if (type == MqttMessageType.PUBLISH) { // 业务消息，计算写出的业务字节
			MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
			ByteBuf bytebuf = publishMessage.payload();
			// readableBytes counts only the bytes between the reader and writer index, so a
			// 20-byte payload with 5 already read counts 15.
			int writeLength = bytebuf.readableBytes();

			ChannelMetricsCollector.incrementBizWrite(channel);
			ChannelMetricsCollector.incrementBizWriteByte(channel, writeLength);

			if (clientId != null) {
				ClientMetricsCollector.incrementBizWrite(clientId);
				ClientMetricsCollector.incrementBizWriteByte(clientId, writeLength);
			}

			ServerMetricsCollector.incrementBizWrite();
			ServerMetricsCollector.incrementBizWriteByte(writeLength);
		}

	}

}
