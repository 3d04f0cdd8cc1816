/*
 * Each logger forwards every call to the slf4j logger of the same name.
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside logging framework's logger factory: hands every line on to slf4j.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	public static ILogger createLogger(String name) {
		final Logger logger = LoggerFactory.getLogger(name);
		return new ILogger() {
			public void debug(String message) {
				logger.debug(message);
			}

			public void info(String message) {
				logger.info(message);
			}

			public void warn(String message) {
				logger.warn(message);
			}

			public void error(String message) {
				logger.error(message);
			}

			public void error(String message, Throwable t) {
				logger.error(message, t);
			}
		};
	}

}
