/*
 * Binds an email address to the user's account in two steps: first a verification code is
 * requested for the typed address, then that code is submitted along with the address.
 * sendVerifyCode starts a one-second Timer whose ticks go to mHandler, which runs the resend
 * countdown on the button. The same handler also shows toasts for the send request's replies. The
 * submit listener validates both fields, posts the bind request and closes the screen on success.
 * Both requests share the cookie store in HttpCookieStore, so they carry the same session.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralavia.LoginActivity;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.dralavia.utils.Validate;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity {
	private EditText user_verify, user_Email;
	private Button btn_submit, btn_cancel, btn_send;
	private Context context = null;
	/**
	 * The "usr" default is overwritten in onCreate by the intent extra, so it only matters if
	 * onCreate is skipped.
	 */
	private String type = "usr";
	/**
	 * Seconds left in the resend countdown; the handler counts it down once per tick and resets it
	 * to 60 when the countdown ends.
	 */
	private int timeNum = 60;
	/**
	 * A non-null timer means a countdown is running, which is what stops sendVerifyCode from
	 * sending again.
	 */
	private Timer timer = null;
	private TimerTask task = null;

	private final int MSG_DATA = 0;
	private final int MSG_ERROR = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bind_email);
		pageName = "BindEmailActivity";
		context = this;
		user_verify = (EditText) findViewById(R.id.etx_User_Verify);
		user_Email = (EditText) findViewById(R.id.etx_User_Emails);
		btn_submit = (Button) findViewById(R.id.btn_User_Submit);
		btn_submit.setOnClickListener(new SubmitBtnClickListiner());
		btn_cancel = (Button) findViewById(R.id.btn_User_Cancel);
		btn_cancel.setOnClickListener(new CancelBtnClickListiner());
		btn_send = (Button) findViewById(R.id.btn_User_Send);
		
		// A "reg" caller gets a cancel button leading to login; a "usr" caller does not; any other
		// value leaves the layout's default visibility.
		type = getIntent().getStringExtra("type");
		if ("reg".equals(type)) {
			btn_cancel.setVisibility(View.VISIBLE);
		} else if ("usr".equals(type)) {
			btn_cancel.setVisibility(View.GONE);
		}
	}

	/** 通过hander发送消息 **/
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// The handler is created on the main thread, so timer ticks and network replies reach the
		// views here on that thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DATA:
				// Each tick shows the current count before decrementing it, for example 60, 59 and
				// so on down to 1; the tick that drops timeNum to 0 restores the button.
				btn_send.setBackgroundResource(R.drawable.btn_user_disable);
				btn_send.setClickable(false);
				btn_send.setText(timeNum + "秒");
				timeNum--;
				if (timeNum <= 0) {
					// Cancelling and nulling timer and task lets the next sendVerifyCode call
					// start a fresh countdown.
					timer.cancel();
					btn_send.setBackgroundResource(R.drawable.btn_user_submit);
					btn_send.setClickable(true);
					btn_send.setText("获取验证码");
					timer = null;
					task = null;
					timeNum = 60;
				}
				break;
			case MSG_ERROR:
				// MSG_ERROR is a general toast channel: it carries the send request's success text
				// as well as its failures.
				if (msg.obj != null) {
					UIHelper.ToastMessage(BindEmailActivity.this, msg.obj.toString());
				}
				break;
			}
		}
	};

	/**
	 * 发送验证信息到邮箱
	 * **/
	public void sendVerifyCode(View v) {
		// 倒计时中不再发送
		if (timer != null) {
			// A repeated tap during the countdown returns here, so no second code request is sent.
			return;
		}
		String Emails = user_Email.getText().toString();
		// 验证邮箱
		if (!Validate.checkEmail(Emails)) {
			Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
			return;
		}
		// 倒计时
		timer = new Timer();
		// The TimerTask runs on the Timer's own thread, so it only posts a message and never
		// touches views itself.
		task = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_DATA);
			}
		};
		// The countdown starts before the request is sent and does not depend on whether the
		// request succeeds.
		timer.schedule(task, 0, 1000); // 立即启动任务，每1s执行一次

	
		
		// 发送验证信息到邮箱
		NetParams params = new NetParams();
		params.addBodyParameter("email", user_Email.getText().toString());
	
		
		HttpUtils http = new HttpUtils();
		// 使用自定义cookiestore 保持cookie
		http.configCookieStore(HttpCookieStore.cookieStore);
		// The reply's "success" field is compared as the string "true"; any other value, or a body
		// that is not JSON, shows the failure toast.
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "app/sendVerifyCode", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonVal = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(jsonVal);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								mHandler.obtainMessage(MSG_ERROR, "成功发送验证信息到邮箱，请查看！").sendToTarget();

							} else {
								mHandler.obtainMessage(MSG_ERROR, "发送验证信息失败！").sendToTarget();
							}
						} catch (JSONException e) {
							mHandler.obtainMessage(MSG_ERROR, "发送验证信息失败！").sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
					}
				});
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void backBtn(View v) {
		// Taking the activity out of MainApplication's list before finishing keeps that list in
		// step with the open screens.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	/**
	 * 绑定邮箱1、Emails须为正确的邮箱地址 2、验证码不能为空 3、发送到后台绑定
	 * 
	 * 
	 */
	private class SubmitBtnClickListiner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String verify_code = user_verify.getText().toString();
			String Emails = user_Email.getText().toString();
			// 验证邮箱
			if (!Validate.checkEmail(Emails)) {
				UIHelper.ToastMessage(BindEmailActivity.this, "请输入正确的邮箱地址");
				return;
			}

			// 验证码是否为空
			if (verify_code == null || verify_code.equals("")) {
				UIHelper.ToastMessage(BindEmailActivity.this, "请输入验证码");
				return;
			}

			NetParams params = new NetParams();
			// The bind request sends the address and code together; the server checks the code,
			// helped by the shared cookie session.
			params.addBodyParameter("isemail", "01");
			params.addBodyParameter("email", Emails);
			params.addBodyParameter("yanzheng_recv", verify_code);

			HttpUtils http = new HttpUtils();
			// 使用自定义cookiestore 保持cookie
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/emailBind", params,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String jsonVal = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(jsonVal);
								String success = jsonObject.getString("success");
								if ("true".equals(success)) {
									UIHelper.ToastMessage(BindEmailActivity.this, "邮箱绑定成功！");
									// backBtn ignores its View argument, so passing null here just
									// closes the screen after a successful bind.
									backBtn(null);
								} else {
									// On failure the server's "message" text is shown; if that
									// field is missing, getString throws and the catch shows the
									// generic failure toast.
									UIHelper.ToastMessage(BindEmailActivity.this, jsonObject.getString("message"));
								}
							} catch (JSONException e) {
								UIHelper.ToastMessage(BindEmailActivity.this, "邮箱绑定失败！");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							UIHelper.ToastMessage(BindEmailActivity.this, msg);
						}
					});
		}

	}

	/**
	 * 取消按钮
	 * 
	 * 
	 */
	private class CancelBtnClickListiner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Cancel opens the login screen without finishing this one, so this screen stays on
			// the back stack.
			Intent intent = new Intent(BindEmailActivity.this, LoginActivity.class);
			startActivity(intent);
		}

	}

}
