/*
 * Lazily chooses the process-wide client manager from the mqttServerType setting and caches it, so
 * changing the setting afterwards has no effect.
 */
package com.ai.ipu.server.mqtt.manager;

import com.ai.ipu.server.connect.config.PushConfig;

public class MqttServerManagerFactory {

    private static IMqttServerManager mqttServerManager = null;

    public static IMqttServerManager getMqttServerManager() {
        if (mqttServerManager == null) {
            String mqttServerType = null;
            try {
                mqttServerType = PushConfig.getValue("mqttServerType");
            } catch (Exception e) {
                // A failed lookup falls back to the stable manager, as does any value other than
                // "standard", null included.
                mqttServerType = "stable";
            }
            if ("standard".equals(mqttServerType)) {
                mqttServerManager = StandardMqttServerManager.getInstance();
            } else {
                mqttServerManager = StableMqttServerManager.getInstance();
            }
        }
        return mqttServerManager;
    }
}
