/*
 * Lets the signed-in user change their password. The form checks that the old password is filled
 * in, and that the new password is filled in and typed the same twice. It then posts both
 * passwords Base64-encoded to the modifyPwd endpoint using the shared cookie store. On success,
 * the stored password in preferences is replaced, a toast is shown and the screen closes. Every
 * result message goes through mHandler to a toast.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.pay.alipay.Base64;
import com.dralavia.utils.NetParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ModiPwdActivity extends BaseActivity {

	private EditText user_oldpwd;
	private EditText user_newpwd;
	private EditText user_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_modi_pwd);
		pageName = "ModiPwdActivity";

		user_oldpwd = (EditText) findViewById(R.id.user_oldpwd);
		user_newpwd = (EditText) findViewById(R.id.user_newpwd);
		user_confirm = (EditText) findViewById(R.id.user_confirm);
		Button myBtn_Submit = (Button) findViewById(R.id.btn_modi_pwd);
		myBtn_Submit.setOnClickListener(new SubmitBtnClickListiner());

	}

	/** 提交按钮监听器 */
	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			restPassword();
		}
	}

	/**
	 * Single message code; mHandler shows any message's text as a short toast.
	 */
	private final int MSG_TAG = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TAG:
				if (msg.obj != null) {
					Toast.makeText(ModiPwdActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private void restPassword() {
		// Nothing is sent unless validateForm passes; it shows its own toast on failure.
		if (validateForm()) {
			//如果验证成功，则提交数据
			String url = AppHelper.HTTPRUL + "a/app/modifyPwd";
			//请求参数
			NetParams params = new NetParams();
			String pwd = user_newpwd.getText().toString();
			// getBytes uses the platform default charset, so non-ASCII passwords are encoded in
			// whatever that charset produces.
			String encodepwd = Base64.encode(pwd.getBytes());
			params.addBodyParameter("pwd", encodepwd);
			String oldpwd = user_oldpwd.getText().toString();
			String encodeoldpwd = Base64.encode(oldpwd.getBytes());
			params.addBodyParameter("oldpwd", encodeoldpwd);
			// 发送数据
			HttpUtils http = new HttpUtils();
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, url, params,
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
								String success = jsonObject
										.getString("success");
								if ("true".equals(success)) {
									// 重置用户密码
									SharedPreferences preference = getSharedPreferences(
											"sxevcg",
											MODE_PRIVATE);
									SharedPreferences.Editor editor = preference
											.edit();
									// 登录时选了保存密码或自动登录才存入新密码，否则不留下密码
									editor.putString("UserPw",
											"1".equals(preference.getString("isSavePw", "")) || "1".equals(preference.getString("isAuto", "")) ? user_newpwd.getText().toString() : "");
									editor.commit();
									mHandler.obtainMessage(MSG_TAG, "密码修改成功!")
											.sendToTarget();
									// The activity closes straight away on success; the success
									// toast is still shown because it is posted to mHandler before
									// finishing.
									backBtn(null);
								} else {
									// 密码修改失败
									mHandler.obtainMessage(MSG_TAG,
											jsonObject.getString("message"))
											.sendToTarget();
								}
							} catch (JSONException e) {
								// 密码修改失败！
								mHandler.obtainMessage(MSG_TAG, "密码修改失败！")
										.sendToTarget();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// msg is the transport error text from the HTTP library, shown
							// unchanged.
							mHandler.obtainMessage(MSG_TAG, msg).sendToTarget();
						}
					});
		}
	}

	/**
	 * Checks run in a fixed order (old password, new password, confirmation match), and only the
	 * first failure is reported, as a centred toast.
	 */
	private boolean validateForm() {
		boolean ok = false;
		// 获取两次密码值
		String oldpwd = user_oldpwd.getText().toString();
		if (oldpwd == null || "".equals(oldpwd)) {
			Toast toast = Toast.makeText(this, "请填写旧密码", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return ok;
		}
		String newpwd = user_newpwd.getText().toString();
		if (newpwd == null || "".equals(newpwd)) {
			Toast toast = Toast.makeText(this, "请填写新密码", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return ok;
		}
		String confirm = user_confirm.getText().toString();
		// 如果两次密码不相同
		if (!newpwd.equals(confirm)) {
			Toast toast = Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return ok;
		}
		ok = true;
		return ok;
	}

	/**
	 * v is unused, so the success path can call this with null.
	 */
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
}
