/* xUtils 2 的替代实现：请求方法，项目只用 POST。 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		POST
	}
}
