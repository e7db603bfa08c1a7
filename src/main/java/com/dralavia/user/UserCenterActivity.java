/*
 * Account screen that builds a two-tab pager and, once per creation, POSTs for the balance and
 * credit, then shows them and stores them in the static fields. A server refusal shows the
 * server's message as a toast. Malformed JSON shows a fixed retry text, and a transport failure
 * shows the HTTP error text.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分：账户余额与积分，下面是积分明细、积分兑换两页
 */
public class UserCenterActivity extends TabPagerActivity {
	// 账户积分与余额，积分兑换后由 UserCreditExchgFragment 更新
	public static String credit = "0", amt = "0";
	private TextView accountBalance, accountCredit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_credit_info);
		accountBalance = (TextView) findViewById(R.id.txt_account_balance);
		// Text views are found before the request goes out, because the success callback writes
		// into them.
		accountCredit = (TextView) findViewById(R.id.txt_account_credit);
		initPager(new Fragment[] { new UserCreditHisFragment(), new UserCreditExchgFragment() },
				R.id.tab_credit_his, R.id.tab_credit_exchg);
		accountBalance();
	}

	/**
	 * 查询账户余额与积分
	 */
	private void accountBalance() {
		HttpUtils http = new HttpUtils();
		// Uses the shared cookie store, so cookies from earlier requests go with this one.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/balance", new NetParams(),
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// getString turns a JSON boolean true into "true", so either a boolean or a
					// string value matches.
					if ("true".equals(jsonObject.getString("success"))) {
						// The statics are set before the views, so they keep the latest values
						// after this screen closes.
						amt = jsonObject.getString("amt");
						credit = jsonObject.getString("credit");
						accountBalance.setText(StringUtils.formatDec(amt));
						accountCredit.setText(credit);
					} else {
						UIHelper.ToastMessage(UserCenterActivity.this, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					UIHelper.ToastMessage(UserCenterActivity.this, "获取账户信息失败，请重试");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				UIHelper.ToastMessage(UserCenterActivity.this, msg);
			}
		});
	}
}
