/*
 * Parses topic-action.xml once and keys topics by name; a repeated name keeps its last element,
 * and an unknown topic gives a null class.
 */
package com.ai.ipu.server.connect.config;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the connect framework's topic settings: topic-action.xml on the classpath,
 * &lt;topics&gt;&lt;topic name="order" class="a.b.OrderResponse" flush="true"/&gt;&lt;/topics&gt;.
 * Without the file no topic has a class and none is flushed.
 */
public class TopicActionConfig {

	private static Map<String, Element> topics;

	private static synchronized Element topic(String name) throws Exception {
		if (topics == null) {
			Map<String, Element> loaded = new HashMap<String, Element>();
			try (InputStream in = TopicActionConfig.class.getClassLoader().getResourceAsStream("topic-action.xml")) {
				if (in != null) {
					NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("topic");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element element = (Element) nodes.item(i);
						loaded.put(element.getAttribute("name"), element);
					}
				}
			}
			topics = loaded;
		}
		return topics.get(name);
	}

	public static String getClass(String name) throws Exception {
		Element element = topic(name);
		return element == null ? null : element.getAttribute("class");
	}

	public static boolean isFlush(String name) throws Exception {
		Element element = topic(name);
		return element != null && "true".equals(element.getAttribute("flush"));
	}

}
