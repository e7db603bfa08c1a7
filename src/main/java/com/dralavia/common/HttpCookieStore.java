/*
 * One shared cookie store that HTTP clients attach, so cookies persist across requests.
 */
package com.dralavia.common;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * 各请求共用的 cookie 存储
 */
public class HttpCookieStore {
	public static CookieStore cookieStore = new BasicCookieStore();
}
