/*
 * Splits the raw result on ";" and takes the text between "key={" and the last "}" for
 * resultStatus and result. It then scans result's "&" pairs for total_fee, with quotes removed. A
 * null input leaves all three fields null.
 */
package com.dralavia.pay.alipay;

/**
 * 支付宝支付结果：resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String total_fee;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			}
			if (resultParam.startsWith("result=")) {
				result = getValue(resultParam, "result");
			}
		}
		// 订单金额取自结果中的 total_fee="x"
		if (result != null) {
			for (String param : result.split("&")) {
				if (param.startsWith("total_fee=")) {
					total_fee = param.substring("total_fee=".length()).replace("\"", "");
				}
			}
		}
	}

	/**
	 * Each matched segment must contain a "}", or substring throws; e.g. "resultStatus={1}" yields
	 * "1".
	 */
	private String getValue(String content, String key) {
		String prefix = key + "={";
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getTotal_fee() {
		return total_fee;
	}
}
