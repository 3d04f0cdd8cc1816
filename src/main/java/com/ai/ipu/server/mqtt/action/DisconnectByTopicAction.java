package com.ai.ipu.server.mqtt.action;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ailk.common.data.IData;

/**
 * Always returns null and performs nothing.
 */
@NonJavaDoc
public class DisconnectByTopicAction implements IHttpAction {

    public IData doAction(IData params) {

        return null;
    }
}
