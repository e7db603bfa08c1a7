/*
 * Global mutable settings and login state held as public statics; request URLs are built by
 * appending a relative path to HTTPRUL.
 */
package com.dralavia.common;

/**
 * 全局配置与登录信息
 */
public class AppHelper {
	// 服务器地址，以 "/" 结尾（默认指向本机的服务）
	public static String HTTPRUL = "http://127.0.0.1:8086/";
	// 连接与读取超时（毫秒）
	public static int LongTime = 15000;
	public static String UserId = "";
	public static String UserPwd = "";
	public static String verifyCode = "";
	public static String cons_no = "0";
}
