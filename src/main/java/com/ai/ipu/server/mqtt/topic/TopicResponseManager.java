/*
 * Keeps one ITopicResponse per implementation class name, created by reflection on first request
 * and reused afterwards, plus a replaceable default handler. createTopicResponse re-checks the map
 * inside a lock, so concurrent first callers put only one instance per name. The default is built
 * lazily as a DefaultTopicResponse unless setDefaultTopicResponse has installed another.
 */
package com.ai.ipu.server.mqtt.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.server.connect.util.ConnectServerException;
import com.ai.ipu.server.mqtt.topic.impl.DefaultTopicResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理用户订阅内容响应类管理器
 */
public class TopicResponseManager {
    private static ITopicResponse defaultTopicResponse;
    private static Map<String, ITopicResponse> instances = new ConcurrentHashMap<String, ITopicResponse>();

    /**
     * Throwing here also blocks reflective instantiation; every member is static.
     */
    private TopicResponseManager() {
        throw new ConnectServerException("TopicResponseManager无法被实例化");
    }

    public static ITopicResponse createTopicResponse(String className) throws Exception {
        ITopicResponse topicResponse = instances.get(className);
        if (topicResponse == null) {
            synchronized (instances) {
                if (instances.get(className) == null) {
                    // An unknown class name makes Class.forName throw ClassNotFoundException, and
                    // an object that is not an ITopicResponse fails the cast; either way nothing
                    // is cached.
                    Class<?> clazz = Class.forName(className);
                    topicResponse = (ITopicResponse) InstanceManager.createBean(clazz);
                    instances.put(className, topicResponse);
                }
            }
        }
        // Reads the map again instead of returning the local, because a thread that lost the race
        // still holds null in it.
        return instances.get(className);
    }

    public static ITopicResponse getDefaultTopicResponse() {
        if (defaultTopicResponse == null) {
            defaultTopicResponse = new DefaultTopicResponse();
        }
        return defaultTopicResponse;
    }

    public static void setDefaultTopicResponse(ITopicResponse defaultTopicResponse) {
        TopicResponseManager.defaultTopicResponse = defaultTopicResponse;
    }
}
