/*
 * xUtils 2 的替代实现（库未在此处提供）：只含项目调用的成员。
 * send 在后台线程真实地 POST 表单（RequestParams 的表单体与请求头），在主线程回调：
 * 先 onStart，成功（状态码 < 300）时 onSuccess，result 为去掉首尾空白的响应体，
 * 出现 I/O 错误或状态码 ≥ 300 时 onFailure。configCookieStore 共享给定的 cookie 存储。
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CookieStore cookieStore;

	public HttpUtils configCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
		return this;
	}

	public <T> void send(HttpRequest.HttpMethod method, final String url, final RequestParams params, final RequestCallBack<T> callBack) {
		callBack.onStart();
		new Thread() {
			@Override
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					if (cookieStore != null) {
						client.setCookieStore(cookieStore);
					}
					HttpPost post = new HttpPost(url);
					if (params != null) {
						for (String[] header : params.getHeaders()) {
							post.addHeader(header[0], header[1]);
						}
						post.setEntity(new UrlEncodedFormEntity(params.getBodyParams(), "UTF-8"));
					}
					HttpResponse response = client.execute(post);
					final int status = response.getStatusLine().getStatusCode();
					final String reason = response.getStatusLine().getReasonPhrase();
					final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
					mainHandler.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							if (status < 300) {
								callBack.onSuccess(new ResponseInfo<T>((T) body));
							} else {
								callBack.onFailure(new HttpException(status, reason), reason);
							}
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		}.start();
	}
}
