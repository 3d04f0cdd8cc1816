package com.ai.ipu.server.connect.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the connect framework's settings: a java.util.Properties XML file read once from
 * the path in system property push.config, else push-config.xml on the classpath. A missing key
 * reads as null.
 */
public class PushConfig {

	private static Properties properties;

	private static synchronized Properties load() {
		if (properties == null) {
			Properties loaded = new Properties();
			String path = System.getProperty("push.config");
			try (InputStream in = path != null ? new FileInputStream(path)
					: PushConfig.class.getClassLoader().getResourceAsStream("push-config.xml")) {
				if (in != null) {
					loaded.loadFromXML(in);
				}
			} catch (Exception e) {
				throw new RuntimeException("push-config.xml读取失败:" + e.getMessage(), e);
			}
			properties = loaded;
		}
		return properties;
	}

	public static String getValue(String key) {
		return load().getProperty(key);
	}

	public static boolean isCluster() {
		return Boolean.parseBoolean(getValue("cluster"));
	}

	public static boolean getEnableLog() {
		return Boolean.parseBoolean(getValue("enableLog"));
	}

}
