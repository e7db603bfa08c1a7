package com.dralavia.common;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * postSSLData 用的 HttpClient，http 与 https 地址都可用
 */
public class HttpClientEx {

	public static DefaultHttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
