/*
 * 支付宝 SDK 中 PayTask 的替身（计费服务，不重建；该 SDK 未在此处提供）：只含项目调用的成员。
 * pay 按支付宝结果串的格式应答 resultStatus={..};memo={..};result={订单信息}，
 * 默认 resultStatus 为 4000（订单未支付）；只有测试自己调用 setNextResultStatus("9000") 才得到一次已支付的应答。
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String nextStatus = "4000";

	public PayTask(Activity activity) {
	}

	/** 下一次 pay 的应答状态，只作用一次 */
	public static void setNextResultStatus(String status) {
		nextStatus = status;
	}

	public String pay(String orderInfo, boolean showLoading) {
		String status = nextStatus;
		nextStatus = "4000";
		return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
	}

	public String getVersion() {
		return "15.0.0";
	}
}
