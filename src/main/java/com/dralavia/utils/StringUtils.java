package com.dralavia.utils;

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
		return isEmpty(input) || "null".equalsIgnoreCase(input.trim());
	}

	// 生成 n 位数字验证码
	public static String genVerifyCode(int n) {
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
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
}
