package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the outside data framework's IData: a map of named values.
 */
public interface IData extends Map<String, Object> {

	String getString(String name);

}
