/* xUtils 2 的替代实现：请求头与表单参数。 */
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public List<String[]> getHeaders() {
		return headers;
	}

	public List<NameValuePair> getBodyParams() {
		return bodyParams;
	}
}
