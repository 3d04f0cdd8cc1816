package com.ai.ipu.server.mqtt.util;

import com.ai.ipu.basic.doc.NonJavaDoc;

public class MqttServerConstant {
    public static final String ENCODE = "UTF-8";
    public static final String PREFIX_PROTOCOL = "tcp://";

    @NonJavaDoc
    public static class Mqtt {
        public static final String QOS_CACHE_SUFFIX = "_qos1";
        public static final String QOS_CACHE = "SSN_CACHE";
    }

    // 日志代码
    public static enum LogCode {
        // 建立连接
        connCode(100),
        // 断开连接
        disconnCode(101),
        // 收数
        receiveCode(102),
        // 处理成功
        processSuccess(103),
        // 处理失败
        processFailed(104),
        // 其他
        other(105);

        private int code;

        private LogCode(int code) {
            this.code = code;
        }

        /**
         * LogUtil writes this number, not the constant's name, into logger and UDP text.
         */
        public int getCode() {
            return code;
        }
    }
}
