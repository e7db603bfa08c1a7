/*
 * Builds request values: a random nonce, a Unix time in seconds, and an uppercase MD5 signature
 * over the given pairs plus API_KEY.
 */
package com.dralavia.pay.wechat;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Random;

/**
 * 微信支付请求的随机串、时间戳与签名
 */
public class WechatUtil {
	// 商户平台设置的 API 密钥
	private static final String API_KEY = "00000000000000000000000000000000";

	public static String genNonceStr() {
		Random random = new Random();
		// The nonce is the MD5 hex of a random integer from 0 to 9999.
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}

	public static long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	// 参数按 key 的字母序拼接，加上密钥后取 MD5 大写
	public static String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair param : params) {
			// Pairs are joined in the list's own order, with no sorting here: [a=1, b=2] gives
			// "a=1&b=2&key=" followed by API_KEY.
			sb.append(param.getName()).append('=').append(param.getValue()).append('&');
		}
		sb.append("key=").append(API_KEY);
		return MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
	}
}
