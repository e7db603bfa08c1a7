/* xUtils 2 的替代实现：请求失败时交给 onFailure 的异常。 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(int exceptionCode, String detailMessage) {
		super(exceptionCode + " " + detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
