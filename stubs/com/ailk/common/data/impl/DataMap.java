package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

/**
 * Stand-in for the outside data framework's DataMap: a HashMap that reads values as text.
 */
public class DataMap extends HashMap<String, Object> implements IData {

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

}
