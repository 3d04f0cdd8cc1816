/*
 * Formats connection and processing events and sends them as UDP datagrams or writes them to an
 * ILogger. A static initializer reads the UDP host and port from PushConfig once; if either is
 * missing or unparsable, isLog stays false and every UDP method returns at once. UDP text is
 * fields joined by "##", optionally led by the numeric LogCode. Logger lines built by jointCommon
 * start with code, time, client id, trace id, local host and port. Exceptions raised while sending
 * over UDP are caught and logged through this class's own logger, so callers do not see them.
 */
package com.ai.ipu.server.mqtt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.util.IpUtil;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.mqtt.util.MqttServerConstant.LogCode;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogUtil {
    protected static final ILogger log = IpuLoggerFactory.createLogger(LogUtil.class);
    /**
     * Field delimiter for every UDP and logger line built here.
     */
    public static final String separator = "##";
    public static final String LOG_CODE_KEY = "logCode";
    /**
     * Channel attribute that stores the trace id generated by getTraceId.
     */
    private static final AttributeKey<String> ATTR_TRACE_ID = AttributeKey.valueOf("TRACE_ID");
    private static String udpHost = null;
    private static int udpPort = 0;
    private static boolean isLog;

    static {
        try {
            udpHost = PushConfig.getValue("udpLogHost");
            // A missing or non-numeric port throws here and leaves udpPort at 0, which disables
            // UDP on the next line.
            udpPort = Integer.parseInt(PushConfig.getValue("udpLogPort"));
        } catch (Exception e) {
            System.err.println("UDP端口未加载");
        }
        // Evaluated once at class load, so later config changes do not turn UDP logging on or off.
        isLog = udpHost == null || udpPort <= 0 ? false : true;
    }

    /**
     * UDP功能
     *
     * @param logCode
     * @param contents
     */
    public static void sendByUdp(LogCode logCode, String... contents) {
        if (!isLog) {
            return;
        }
        StringBuilder udpLog = new StringBuilder();
        if (logCode != null) {
            udpLog.append(logCode.getCode()).append(separator);
        }
        // With logCode 102 and contents "a","b" this builds "102##a##b##"; the next step cuts the
        // trailing separator, giving "102##a##b".
        for (String content : contents) {
            udpLog.append(content).append(separator);
        }
        udpLog.setLength(udpLog.length() - separator.length());
        try {
            UdpUtil.send(udpHost, udpPort, udpLog.toString());
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    public static void sendByUdp(String... contents) {
        sendByUdp(null, contents);
    }

    /**
     * UDP功能
     *
     * @param logCode
     * @param contentMap
     */
    public static void sendByUdp(LogCode logCode, LinkedHashMap<String, Object> contentMap) {
        if (!isLog) {
            return;
        }
        StringBuilder udpLog = new StringBuilder();
        if (logCode != null) {
            // Yields e.g. "logCode:103##user:42" for one entry; entries keep the LinkedHashMap's
            // insertion order.
            udpLog.append(LOG_CODE_KEY).append(":").append(logCode.getCode()).append(separator);
        }
        for (Map.Entry<String, Object> entry : contentMap.entrySet()) {
            udpLog.append(entry.getKey()).append(":").append(entry.getValue()).append(separator);
        }
        udpLog.setLength(udpLog.length() - separator.length());
        try {
            UdpUtil.send(udpHost, udpPort, udpLog.toString());
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    public static void sendByUdp(LinkedHashMap<String, Object> contentMap) {
        sendByUdp(null, contentMap);
    }

    public static void logConnect(ILogger log, Channel channel) {
        logEvent(log, channel, LogCode.connCode, "建立连接");
    }

    public static void logDisconnect(ILogger log, Channel channel) {
        logEvent(log, channel, LogCode.disconnCode, "断开连接");
    }

    /**
     * Unlike sendByUdp, each field is labelled key:value, and the last field is appended without a
     * separator, so no trimming is needed. The same text then goes to debug, so it reaches the
     * logger only when UDP is configured and PushConfig enables logging.
     */
    private static void logEvent(ILogger log, Channel channel, LogCode logCode, String event) {
        if (!isLog) {
            return;
        }
        try {
            StringBuilder udpLog = new StringBuilder();
            udpLog.append(LOG_CODE_KEY).append(":").append(logCode.getCode()).append(separator);
            udpLog.append("event:").append(event).append(separator);
            udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append(separator);
            udpLog.append("time:").append(TimeUtil.getSysTime()).append(separator);
            udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append(separator);
            udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append(separator);
            udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append(separator);
            udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel));
            UdpUtil.send(udpHost, udpPort, udpLog.toString());
            debug(log, udpLog.toString());
        } catch (Exception e) {
            LogUtil.error(e);
        }
    }

    private static void error(Throwable tr) {
        log.error("logUtil 异常：" + tr.getMessage());
    }

    /**
     * 获取链路ID
     *
     * @param channel
     * @return
     */
    public static String getTraceId(Channel channel) {
        // The trace id is the hash of the channel's toString, computed once and stored on the
        // channel, so later calls for the same channel return the same value.
        String traceId = (String) NettyAttrUtil.getAttribute(channel, ATTR_TRACE_ID);
        if (traceId == null) {
            traceId = String.valueOf(channel.toString().hashCode());
            NettyAttrUtil.setAttribute(channel, ATTR_TRACE_ID, traceId);
        }
        return traceId;
    }

    /**
     * Builds the prefix "code##time##clientId##traceId##host##port##"; for a receive on local port
     * 1883 it starts with "102##" and ends with "##1883##", and the caller's content follows
     * directly.
     */
    private static String jointCommon(Channel channel, LogCode logCode) {
        int code = logCode.getCode();
        String time = "";
        // If reading the system time fails, the time field stays empty and the field count stays
        // the same.
        try {
            time = TimeUtil.getSysTime();
        } catch (Exception e) {
            LogUtil.error(e);
        }
        String clientId = NettyAttrUtil.takeClientId(channel);
        String traceId = getTraceId(channel);
        String host = IpUtil.getLocalHost(channel);
        int port = IpUtil.getLocalPort(channel);
        StringBuilder buff = new StringBuilder();
        buff.append(code).append(separator);
        buff.append(time).append(separator);
        buff.append(clientId).append(separator);
        buff.append(traceId).append(separator);
        buff.append(host).append(separator);
        buff.append(port).append(separator);
        return buff.toString();
    }

    /**
     * These channel-aware variants do not check PushConfig.getEnableLog and always include the
     * full jointCommon prefix.
     */
    public static void debug(ILogger log, Channel channel, LogCode logCode, String content) {
        log.debug(jointCommon(channel, logCode) + content);
    }

    public static void info(ILogger log, Channel channel, LogCode logCode, String content) {
        log.info(jointCommon(channel, logCode) + content);
    }

    public static void warn(ILogger log, Channel channel, LogCode logCode, String content) {
        log.warn(jointCommon(channel, logCode) + content);
    }

    public static void error(ILogger log, Channel channel, LogCode logCode, String content) {
        log.error(jointCommon(channel, logCode) + content);
    }

    /**
     * debug and info are gated by PushConfig.getEnableLog; warn and error below pass the content
     * straight to the logger.
     */
    public static void debug(ILogger log, String content) {
        if(PushConfig.getEnableLog()) {
            log.debug(content);
        }
    }

    public static void info(ILogger log, String content) {
        if (PushConfig.getEnableLog()) {
            log.info(content);
        }
    }

    public static void warn(ILogger log, String content) {
        log.warn(content);
    }

    public static void error(ILogger log, String content) {
        log.error(content);
    }

    /**
     * The deprecated variants prefix only the numeric code, without the channel fields from
     * jointCommon.
     */
    @Deprecated
    public static void debug(ILogger log, LogCode logCode, String content) {
        log.debug(logCode.getCode() + separator + content);
    }

    @Deprecated
    public static void info(ILogger log, LogCode logCode, String content) {
        log.info(logCode.getCode() + separator + content);
    }

    @Deprecated
    public static void warn(ILogger log, LogCode logCode, String content) {
        log.warn(logCode.getCode() + separator + content);
    }

    @Deprecated
    public static void error(ILogger log, LogCode logCode, String content) {
        log.error(logCode.getCode() + separator + content);
    }
}
