/*
 * Routes each decoded MQTT message through a per-type processor and writes back whatever reply
 * that processor returns. MqttProcesserManager may also supply an optional custom processor for
 * the type, whose doStart, doProcesser and doEnd hooks wrap the standard process call and can stop
 * handling early; every exit path releases a PUBLISH payload. Channel close is tied to
 * MqttServerTool's per-channel release flag, and any exception closes the channel, with a read
 * timeout first answered by a PINGRESP.
 */
package com.ai.ipu.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.server.mqtt.util.LogUtil;
import com.ai.ipu.server.mqtt.util.MqttServerConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Sharable lets one instance sit in many pipelines; the class holds no instance fields, only the
 * static logger.
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {
    static final transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);  
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LogUtil.debug(log, "连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LogUtil.debug(log, ctx.channel(), MqttServerConstant.LogCode.disconnCode, "连接断开");
        LogUtil.debug(log, "channel status;"
                + "active:" + ctx.channel().isActive()
                + ";registered:" + ctx.channel().isRegistered()
                + ";open:" + ctx.channel().isOpen()
                + ";writable:" + ctx.channel().isWritable());
        super.channelInactive(ctx);
        LogUtil.logDisconnect(log, ctx.channel());
        // Client cleanup runs here only if the release flag for this channel id is already true;
        // otherwise this call just sets the flag to true and releases nothing.
        if (MqttServerTool.isReleaseFlag(ctx.channel().id())) {
            MqttServerTool.releaseClient(ctx.channel());
        } else {
            MqttServerTool.setReleaseFlag(ctx.channel().id(), true);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        // Anything that is not an MqttMessage fails this cast, and Netty hands the exception to
        // exceptionCaught, which closes the channel.
        MqttMessage msg = (MqttMessage) message;
        if (msg == null || msg.fixedHeader() == null) {
            log.debug("receive " + ((msg == null) ? "msg is null" : "msg.fixedHeader is null"));
            return;
        }
        // The custom processor is looked up by the same message type as the standard one; when
        // present, a false from doStart stops all further handling, including the standard process
        // call.
        IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
        if (defineProcesser != null) {
            // 自定义处理逻辑
            boolean isContinue = defineProcesser.doStart(ctx, msg);
            if (!isContinue) {
                log.debug("return by" + msg.fixedHeader().messageType() + "::doStart");
                release(msg);
                return;
            }
        }
        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        if (processer == null) {
            log.debug("return by " + msg.fixedHeader().messageType() + "::unknown messageType");
            release(msg);
            return;
        }
        // process may return null, meaning no reply is sent; the custom hooks below still receive
        // that null.
        MqttMessage ackMessage = processer.process(ctx, msg); // 正常处理逻辑
        if (PushConfig.getEnableLog()) {
            log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());

        }
        if (defineProcesser != null) {
            log.debug("enter doProcesser");
            // 自定义处理逻辑
            boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
            if (!isContinue) {
                log.debug("return by " + msg.fixedHeader().messageType() + "::defineProcesser return");
                release(msg);
                return;
            }
        }
        // Replies are written only while the channel is open; otherwise handling moves straight on
        // to doEnd.
        if (ackMessage != null && ctx.channel().isOpen()) {
            if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
                // 主动断开连接返回包
                if (ctx.channel().isWritable()) {
                    log.debug("disconnect by :" + ackMessage);
                    // The CLOSE listener closes the channel once the write completes, whether or
                    // not it succeeded.
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
                } else {
                    log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                    // With the outbound buffer over its limit the reply is dropped and the
                    // connection closed instead of queuing more data.
                    ctx.close();
                }
            } else if (ctx.channel().isWritable()) {
                // 正常返回包
                log.debug("send ackMessage by :" + ackMessage);
                // Ordinary replies leave the connection open unless the write fails.
                ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            } else {
                log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
                ctx.close();
            }
        }
        if (defineProcesser != null) {
            log.debug("enter doEnd by " + msg.fixedHeader().messageType());
            // 自定义处理逻辑
            defineProcesser.doEnd(ctx, msg, ackMessage);
        }
        // release
        release(msg);
    }

    /**
     * Only a PUBLISH holds a payload buffer. Netty's release returns true only when the reference
     * count reaches zero, so this loop drops every outstanding reference to it.
     */
    private void release(MqttMessage msg) {
        if (msg instanceof MqttPublishMessage) {
            boolean released = false;
            while (!released) {
                released = ((MqttPublishMessage) msg).release();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // Only a ReadTimeoutException gets a PINGRESP, flushed before the close. The channel is
            // closed afterwards for every exception.
            if (cause instanceof ReadTimeoutException) {
                log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                ctx.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Exception t) {
            log.error("Trying reconnect to client", t);
        }
        log.error("[exceptionCaught]:" + cause.getMessage());
        ctx.close();
    }

}
