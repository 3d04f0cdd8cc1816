package com.ai.ipu.server.connect.action;

import com.ailk.common.data.IData;

/**
 * Stand-in for the connect framework's HTTP action interface.
 */
public interface IHttpAction {

	IData doAction(IData params);

}
