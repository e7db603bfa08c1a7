/* 微信旧版 SDK（com.tencent.mm.sdk，未在此处提供）的替身：应答的基类，支付应答的类型为 5。 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
