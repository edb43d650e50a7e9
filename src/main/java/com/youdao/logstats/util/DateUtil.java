/*
 * Clock helpers for logging: the current time in milliseconds, and today's date formatted with
 * Locale.US so its digits stay ASCII.
 */
package com.youdao.logstats.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** Today as yyyy-MM-dd. */
	public static String currentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
