/*
 * Runs the plain TCP MQTT listener on Netty. start builds an SSLContext when the TLS mode is 1 or
 * 2, wires a ServerBootstrap whose child channels are set up by MqttServerInitializer, and then
 * blocks the calling thread until the server channel closes. shutdown releases both event loop
 * groups. It is reached from the finally block of start and from a JVM shutdown hook, and its null
 * checks cover groups that were never created.
 */
package com.ai.ipu.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.config.NettyServerConfig;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.impl.AbstractNettyServer;
import com.ai.ipu.server.connect.register.RegisterServerManager;
import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.connect.util.TlsUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.net.ssl.SSLContext;

public class MqttServer extends AbstractNettyServer {
	protected final static ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

    /** netty事件接收线程组 */
    private EventLoopGroup bossGroup;

    /** netty事件处理线程组 */
    private EventLoopGroup workerGroup;

    /**
     * TLS mode shared by all instances. With 1, only the server's key managers are loaded
     * (one-way). With 2, trust managers are loaded too and the initializer demands client
     * certificates. With 0 or any other value, TLS is off.
     */
    private static int sslCert = 0;
    
    static {
    try {
    	// Runs once at class load. If tlsCert cannot be read or parsed, the exception is logged
    	// and sslCert keeps 0, so start builds no SSLContext.
    	sslCert = Integer.parseInt(PushConfig.getValue("tlsCert"));
    	} catch (Exception e) {
    		log.error("获取push-config.xml tlsCert失败，默认不进行tls认证");
    	}
    }
    
    /**
     * 启动netty服务端
     * @see com.ai.ipu.server.connect.impl.AbstractNettyServer#start()
     * @throws Exception
     */
    public void start() throws Exception {
    	// Stays null unless sslCert is 1 or 2, and the initializer adds no SslHandler for a null
    	// context.
    	SSLContext sslCtx = null;
    	if(sslCert == 1) {
    		sslCtx = SSLContext.getInstance("TLS");
        	sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), null, null);
		} else if(sslCert == 2) {
			sslCtx = SSLContext.getInstance("TLS");
			sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), TlsUtil.getTrustManager().getTrustManagers(), null);
		}
    	
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new MqttServerInitializer(sslCtx, sslCert))
                .option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
                .option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
                .childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
                .childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());

        // 添加关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // Each call to start registers another hook. It lets a JVM exit release the event
            // loops while start is still blocked on closeFuture below.
            public void run() {
                try {
                    shutdown();
                } catch (Exception e) {
                	log.error("mqtt server destory异常：" + e.getMessage());
                }
            }
        });
        
        // 如果是集群模式，则注册
        if (PushConfig.isCluster()) {
        	RegisterServerManager.register(this, IpUtil.getHostAddress());
        }
        
        // port is inherited from AbstractNettyServer. The finally block also runs for a bind
        // failure, so the groups are released before that exception leaves start; an interrupted
        // wait is only logged.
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
     * @see com.ai.ipu.server.connect.impl.AbstractNettyServer#shutdown()
     */
    public void shutdown() {
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

}
