package com.ai.ipu.server.connect.action;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the connect framework's action runner: one shared pool of daemon threads.
 */
public class HttpActionManager {

	private static final ExecutorService pool = Executors.newCachedThreadPool(new DefaultThreadFactory("http-action", true));

	public static void executeActionByThreadPool(Runnable runnable) {
		pool.execute(runnable);
	}

}
