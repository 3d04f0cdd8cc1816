package com.ai.ipu.basic.instance;

/**
 * Stand-in for the outside framework's InstanceManager: creates a bean with its no-arg constructor.
 */
public class InstanceManager {

	public static <T> T createBean(Class<T> clazz) throws Exception {
		return clazz.getDeclaredConstructor().newInstance();
	}

}
