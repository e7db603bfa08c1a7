/*
 * Hashes bytes with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or null if
 * hashing fails.
 */
package com.dralavia.pay.wechat;

import java.security.MessageDigest;

public class MD5 {

	// 取 MD5 摘要的十六进制字符串
	public static String getMessageDigest(byte[] buffer) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(buffer);
			byte[] md = mdTemp.digest();
			char[] str = new char[md.length * 2];
			int k = 0;
			for (byte b : md) {
				// b >>> 4 & 0xf isolates the high nibble despite sign extension, so byte 0xA5
				// gives "a5".
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}
