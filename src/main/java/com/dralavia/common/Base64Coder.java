/*
 * DEFAULT flags keep = padding and end the output with a newline.
 */
package com.dralavia.common;

/**
 * Base64 编码（每 76 个字符换行）
 */
public class Base64Coder {

	public static String encodeLines(byte[] in) {
		return android.util.Base64.encodeToString(in, android.util.Base64.DEFAULT);
	}
}
