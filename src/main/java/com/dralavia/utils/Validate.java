/*
 * Whole-string regex checks: a mobile is 1, then a digit from 3 to 9, then nine digits; an email
 * needs a dotted domain. Null fails both.
 */
package com.dralavia.utils;

/**
 * 输入校验
 */
public class Validate {

	// 11 位手机号
	public static boolean checkMobile(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	// 邮箱地址
	public static boolean checkEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}
}
