/* xUtils 2 的替代实现：onSuccess 收到的响应，result 为响应体。 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	public T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
