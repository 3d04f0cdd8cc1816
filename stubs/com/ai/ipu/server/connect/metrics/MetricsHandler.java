/*
 * Also drops a closed channel's counters; a hook failure is logged only at debug level.
 */
package com.ai.ipu.server.connect.metrics;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.util.NettyAttrUtil;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Stand-in for the connect framework's metrics handler: counts open channels and calls the hooks
 * for every message read or written; a hook's failure is logged and the message passes on.
 */
public abstract class MetricsHandler extends ChannelDuplexHandler {
	private static final ILogger log = IpuLoggerFactory.createLogger(MetricsHandler.class);

	protected abstract void bizRead(ChannelHandlerContext ctx, Object message, String clientId) throws Exception;

	protected abstract void bizWrite(ChannelHandlerContext ctx, Object message, ChannelPromise promise, String clientId) throws Exception;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ServerMetricsCollector.addChannelCount(1);
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		ServerMetricsCollector.addChannelCount(-1);
		ChannelMetricsCollector.stats.remove(ctx.channel().id());
		super.channelInactive(ctx);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			bizRead(ctx, msg, NettyAttrUtil.takeClientId(ctx.channel()));
		} catch (Exception e) {
			log.debug("metrics read:" + e);
		}
		super.channelRead(ctx, msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		try {
			bizWrite(ctx, msg, promise, NettyAttrUtil.takeClientId(ctx.channel()));
		} catch (Exception e) {
			log.debug("metrics write:" + e);
		}
		super.write(ctx, msg, promise);
	}

}
