/*
 * Holds the process-wide QoS processer. A DefaultQosProcesser is created lazily on the first get
 * unless one was installed through the setter first.
 */
package com.ai.ipu.server.mqtt.qos;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.mqtt.qos.impl.DefaultQosProcesser;

public class QosManager {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(QosManager.class);
    /**
     * The field is volatile so the double-checked lazy creation shows other threads a fully built
     * instance.
     */
    private static volatile IQosProcesser qosProcesser;

    public static IQosProcesser getQosProcesser() {
        if(qosProcesser == null) {
            synchronized(IQosProcesser.class) {
            	if(qosProcesser == null) {
            		qosProcesser = new DefaultQosProcesser();
            	}
            }
        }
        return qosProcesser;
    }

    /**
     * This replaces whatever instance is current. Setting null makes the next get create a new
     * default.
     */
    public static void setQosProcesser(IQosProcesser qosProcesser) {
        QosManager.qosProcesser = qosProcesser;
    }
}
