/*
 * Local time as yyyy-MM-dd HH:mm:ss.
 */
package com.ai.ipu.common.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the outside framework's TimeUtil.
 */
public class TimeUtil {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static String getSysTime() {
		return LocalDateTime.now().format(FORMAT);
	}

}
