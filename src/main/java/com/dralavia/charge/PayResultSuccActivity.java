/*
 * Shows a payment-success screen built from intent extras: the amount with a yuan suffix, the
 * trade number and, when given, a payment-method label. unLockStake posts a stake number to the
 * unlock endpoint and only logs the outcome, and backBtn calls removeActivity on MainApplication
 * before finishing.
 */
package com.dralavia.charge;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResultSuccActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result1);
		pageName = "PayResultSuccActivity";
		
		String tradeno = getIntent().getStringExtra("tradeno");
		String amt = getIntent().getStringExtra("amt");
		String payType = getIntent().getStringExtra("payType");
		TextView txt_pay_amt = (TextView) findViewById(R.id.txt_pay_amt);
		txt_pay_amt.setText(amt+"元");
		TextView txt_pay_tradeno = (TextView) findViewById(R.id.txt_pay_tradeno);
		txt_pay_tradeno.setText(tradeno);
		// The label is set only for a non-empty payType: "wx", "alipay" and "union" each map to
		// their own text, and any other code shows the account-balance label.
		if(!StringUtils.isEmpty(payType)) {
			TextView pay_type = (TextView) findViewById(R.id.txt_pay_type);
			if("wx".equals(payType)) {
				pay_type.setText("支付方式：微信支付");
			} else if("alipay".equals(payType)) {
				pay_type.setText("支付方式：支付宝");
			} else if("union".equals(payType)) {
				pay_type.setText("支付方式：银联支付");
			} else {
				pay_type.setText("支付方式：账户余额");
			}
		}
	}
	
	
	/**
	 * A "true" success is logged at info level with the stake number; a false success logs the
	 * server message, and parse or network failures log the error text.
	 */
	private void unLockStake(String stakeno) {
		NetParams params = new NetParams();
		params.addBodyParameter("stakeno", stakeno);

		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade/unlock", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								Log.i("evcg", "充电桩"+stakeno+"解锁成功！");
							} else {
								Log.e("evcg", jsonObject.getString("message"));
							}
						} catch (JSONException e) {
							Log.e("evcg", e.getMessage());
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("evcg", msg);
					}
				});
	}
	
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		PayResultSuccActivity.this.finish();
	}
}
