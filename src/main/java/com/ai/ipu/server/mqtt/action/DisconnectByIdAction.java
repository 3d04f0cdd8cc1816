/*
 * Closes the channel of one client named by client_id. In cluster mode it also removes that
 * client's route, whatever the lookup found.
 */
package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.config.PushConfig;
import com.ai.ipu.server.connect.router.ServerRouteManager;
import com.ai.ipu.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

public class DisconnectByIdAction implements IHttpAction {
	final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        IData result = new DataMap();
        // An unknown id only changes the reply message; the route removal below still runs.
        if (clientMappedEntity != null) {
            Channel channel = clientMappedEntity.getChannel();
            // The close is not awaited, so the success message reports only that it was started.
            channel.close();
            result.put("msg", "断开任务成功[" + clientId + "]");
        } else {
            result.put("msg", "[" + clientId + "]无断开连接");
        }
        // Failures from the cluster check or the route removal are logged and swallowed, so the
        // caller always gets the message built above.
        try {
			if (PushConfig.isCluster()) {
				ServerRouteManager.unregisterRouteServer(clientId);
			}
        } catch (Exception e) {
        	IpuUtility.error("判断是否集群模式异常:" + e.getMessage());
        }
        
        return result;
    }

}
