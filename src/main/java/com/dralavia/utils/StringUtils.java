/*
 * Helpers for blank checks, number parsing and formatting, random codes, and reading JSON values
 * with defaults.
 */
package com.dralavia.utils;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.Random;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	// 服务器返回的 "null" 也当作空
	public static boolean isEmpty2(String input) {
		// isEmpty runs first, so trim() never sees null; " NULL " counts as empty.
		return isEmpty(input) || "null".equalsIgnoreCase(input.trim());
	}

	// 非数字（如单独的“.”）按负无穷算，落在取值范围之外，给出该项的范围提示
	public static float toFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return Float.NEGATIVE_INFINITY;
		}
	}

	// 生成 n 位数字验证码
	public static String genVerifyCode(int n) {
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			// Each position is 0-9, so leading zeros are kept and the length is always n; n <= 0
			// gives "".
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	// 生成 n 位随机字母数字串
	public static String getRandomString(int n) {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(base.charAt(random.nextInt(base.length())));
		}
		return sb.toString();
	}

	// 取 JSON 中的字符串，没有该键或为 null 时返回 ""
	public static String getString(JSONObject json, String key) {
		return getJsonValue(json, key, "");
	}

	// 取 JSON 中的字符串，没有该键或为 null 时返回默认值
	public static String getJsonValue(JSONObject json, String key, String dflt) {
		// isNull covers both a missing key and JSON null; without it, optString would return
		// "null" for a null value.
		if (json == null || json.isNull(key)) {
			return dflt;
		}
		return json.optString(key, dflt);
	}

	// 取 JSON 中的整数，没有或不是数字时返回 0
	public static int getInt(JSONObject json, String key) {
		// optInt converts numbers and numeric strings, truncating, so 3.9 or "3.9" gives 3.
		return json == null ? 0 : json.optInt(key, 0);
	}

	// 金额、电量保留两位小数
	public static String formatDec(String num) {
		try {
			return new DecimalFormat("0.00").format(Double.parseDouble(num));
		} catch (Exception e) {
			return "0.00";
		}
	}

	// 距离（米）转为 "…米" 或 "…km"
	public static String mile2km(double metres) {
		if (metres < 1000) {
			// The cast truncates, so 999.9 gives 999米, while 1500 gives 1.5km.
			return (int) metres + "米";
		}
		return new DecimalFormat("0.0").format(metres / 1000) + "km";
	}
}
