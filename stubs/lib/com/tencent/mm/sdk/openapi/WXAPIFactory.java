/*
 * 微信旧版 SDK（com.tencent.mm.sdk，未在此处提供）的替身（计费服务，不重建）。
 * sendReq 像微信应用那样应答：启动本应用的 wxapi.WXPayEntryActivity 并带上支付应答（类型 5），
 * handleIntent 把应答交给 onResp。应答码默认 -1（未支付）；只有测试自己调用 setNextErrCode(0) 才得到一次已支付的应答。
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static final String ERR_CODE = "_wxapi_baseresp_errcode";
	private static int nextErrCode = -1;

	/** 下一次支付的应答码，只作用一次 */
	public static void setNextErrCode(int errCode) {
		nextErrCode = errCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.putExtra(ERR_CODE, nextErrCode);
				nextErrCode = -1;
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp() {
					public int getType() {
						return 5;
					}
				};
				resp.errCode = intent.getIntExtra(ERR_CODE, -1);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
