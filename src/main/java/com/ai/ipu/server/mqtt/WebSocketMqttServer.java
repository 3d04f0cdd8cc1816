/*
 * Runs MQTT over WebSocket on Netty with the same lifecycle as the TCP server. start wires a
 * ServerBootstrap whose children are set up by WebSocketMqttServerInitializer with the TLS mode
 * and websocketPath. It then registers a shutdown hook and, in cluster mode, this host, and blocks
 * until the server channel closes. Here the TLS mode is read per instance in the constructor, not
 * once per class.
 */
package com.ai.ipu.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.NettyServerConfig;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.connect.register.RegisterServerManager;
import com.ai.ipu.server.connect.util.IpUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.net.ssl.SSLContext;

public class WebSocketMqttServer extends AbstractNettyServer {
	protected final static ILogger log = IpuLoggerFactory.createLogger(WebSocketMqttServer.class);
    
    /** tls配置类型： 0:不需要认证  1:单向认证  2:双向认证*/
    private int sslCert = 0;
    
    /** netty事件接收线程组 */
    private EventLoopGroup bossGroup;
    
    /** netty事件处理线程组 */
    private EventLoopGroup workerGroup;
    
    /** websocket协议访问路径*/
    private String websocketPath;
    
    /**
     * 初始化WebSocketMqttServer,设置websocketPath
     */
    public WebSocketMqttServer(String websocketPath) {
    	try {
			// A missing or non-numeric tlsCert is logged and leaves sslCert at 0.
			this.sslCert = Integer.parseInt(PushConfig.getValue("tlsCert"));
		} catch (Exception e) {
			log.error("获取push-config.xml tlsCert失败，默认不进行tls认证");
		}
    	this.websocketPath = websocketPath;
    }
    
	/**
	 * 启动netty服务端
	 * 
	 * @see com.ai.ipu.server.connect.impl.AbstractNettyServer#start()
	 * @throws Exception
	 */
	public void start() throws Exception {
		// No SSLContext is built in this method. The initializer receives null together with
		// sslCert and the path.
		SSLContext sslCtx = null;

		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new WebSocketMqttServerInitializer(sslCtx, sslCert, websocketPath))
				.option(ChannelOption.SO_BACKLOG,
						NettyServerConfig.getSoBacklog())
				.option(ChannelOption.SO_REUSEADDR,
						NettyServerConfig.getSoReuseaddr())
				.childOption(ChannelOption.TCP_NODELAY,
						NettyServerConfig.getTcpNodelay())
				.childOption(ChannelOption.SO_KEEPALIVE,
						NettyServerConfig.getSoKeepalive());

		// 添加关闭钩子
		Runtime.getRuntime().addShutdownHook(new Thread() {
			// Each start call adds a new hook, so a JVM exit shuts the event loops down while
			// start is blocked below.
			public void run() {
				try {
					shutdown();
				} catch (Exception e) {
					log.error("Mqtt服务销毁异常：" + e.getMessage());
				}
			}
		});

		// 如果是集群模式，则注册
		if (PushConfig.isCluster()) {
			RegisterServerManager.register(this, IpUtil.getHostAddress());
		}

		// A bind failure leaves start only after finally has released the groups. An interrupted
		// wait is logged, and start then returns normally.
		try {
			ChannelFuture future = bootstrap.bind(port).sync();
			// A failed bind throws here. Otherwise the calling thread blocks until the server channel
			// is closed.
			future.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		} finally {
			shutdown();
		}

	}

	/**
	 * 停止netty服务端
	 * 
	 * @see com.ai.ipu.server.connect.impl.AbstractNettyServer#shutdown()
	 */
	public void shutdown() throws Exception {
		// The null checks let shutdown run from the hook or from the finally block even if start
		// never created the groups.
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}

}
