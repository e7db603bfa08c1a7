/*
 * Small date helpers in the yyyy-MM-dd form, using the device's default time zone.
 */
package com.dralavia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	// 当天日期 yyyy-MM-dd
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// 把日期串按分隔符拆成 {年, 月, 日}
	public static int[] getYMDArray(String date, String sep) {
		String[] parts = date.split(sep);
		int[] ymd = new int[3];
		// Parts beyond the third are ignored and missing ones stay 0; sep is a regular expression.
		for (int i = 0; i < 3 && i < parts.length; i++) {
			ymd[i] = Integer.parseInt(parts[i].trim());
		}
		return ymd;
	}

	// 日期时间串是否为今天
	public static boolean isToday(String datetime) {
		return datetime != null && datetime.startsWith(getCurrentDate());
	}
}
