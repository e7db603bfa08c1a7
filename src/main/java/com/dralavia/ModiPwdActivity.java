/*
 * Lets the signed-in user change their password: the form is checked locally, then a background
 * thread posts the new password to the server and reports the outcome through a Handler created on
 * the UI thread. The old password is compared against the in-memory AppHelper.UserPwd rather than
 * sent to the server. On success the cached password in AppHelper and, when save or auto-login is
 * on, in the stored preferences are updated and the screen closes.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModiPwdActivity extends BaseActivity {

	private String                oldpwd, newpwd, confirm;
	private EditText              user_oldpwd, user_newpwd, user_confirm;
	private CustomProgressDialog  dialog;

	/**
	 * The only message type mHandler handles; its obj carries the toast text.
	 */
	private static final int      MON_DATA     = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//---*** hide the title bar and lock portrait orientation ***---
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.user_modi_pwd2);

		user_oldpwd  = (EditText)findViewById(R.id.user_oldpwd);
		user_newpwd  = (EditText)findViewById(R.id.user_newpwd);
		user_confirm = (EditText)findViewById(R.id.user_confirm);

		Button myBtn_Submit = (Button) findViewById(R.id.btn_modi_pwd);
		myBtn_Submit.setOnClickListener(new SubmitBtnClickListiner());
	}

	public void backBtn(View v){
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			oldpwd = user_oldpwd.getText().toString();
			newpwd = user_newpwd.getText().toString();
			confirm = user_confirm.getText().toString();

			// Checks run in order: all fields filled, new and confirm equal, old password matches
			// AppHelper.UserPwd; only then is the network call made.
			if (!StringUtils.isEmpty2(oldpwd) && !StringUtils.isEmpty2(newpwd)
					&& !StringUtils.isEmpty2(confirm)) {
				if (!newpwd.equals(confirm)) {
					Toast.makeText(ModiPwdActivity.this, "新密码两次填写不一致！",
							Toast.LENGTH_SHORT).show();
				} else if (!oldpwd.equals(AppHelper.UserPwd)) {
					Toast.makeText(ModiPwdActivity.this, "旧密码不正确！",
							Toast.LENGTH_SHORT).show();
				} else {
					dialog = CustomProgressDialog.createDialog(ModiPwdActivity.this);
					dialog.setMessage("请稍后……");
					dialog.show();

					new Thread(new Runnable() {
						@Override
						public void run() {
							// The worker thread prepares its own Looper; all UI work is sent to
							// mHandler.
							Looper.prepare();

							String urlStr = AppHelper.HTTPRUL + "api/app/ModiPwd";

							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("mobile", AppHelper.UserId));
							params.add(new BasicNameValuePair("password", newpwd));

							WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
							if (respone.IsOk) {
								String msg = respone.ResponseText;
								try {
									JSONObject jsonObject = new JSONObject(msg);
									String success = jsonObject.getString("code");
									// A "code" of "0" means success; a missing code or a non-JSON
									// body ends in the catch branch with the retry message.
									if ("0".equals(success)) {
										SharedPreferences preference = getSharedPreferences("sxevcg", MODE_PRIVATE);
										SharedPreferences.Editor editor = preference.edit();
										// The stored password is replaced only when "isSavePw" or
										// "isAuto" is "1"; otherwise it is set to an empty string.
										editor.putString("UserPw", "1".equals(preference.getString("isSavePw", "")) || "1".equals(preference.getString("isAuto", "")) ? user_newpwd.getText().toString() : "");
										editor.commit();

										AppHelper.UserPwd = newpwd;
										mHandler.obtainMessage(MON_DATA,"修改成功！").sendToTarget();
										// Closes the screen right after posting the message, so
										// the toast is shown by the handler while the activity
										// finishes.
										backBtn(null);
									} else {
										mHandler.obtainMessage(MON_DATA,"修改失败！").sendToTarget();
									}
								} catch (Exception e) {
									e.printStackTrace();

									mHandler.obtainMessage(MON_DATA,"获取socket信息失败，请重试！").sendToTarget();
								}
							} else {
								Message message = new Message();
								message.obj = "获取socket信息失败，请重试！";
								message.what = MON_DATA;
								mHandler.sendMessage(message);
							}

							// Quit is requested before loop() is entered, so loop() returns at
							// once and the thread ends.
							Looper.myLooper().quitSafely();
							Looper.loop();
						}
					}).start();
				}
			} else {
				Toast
						.makeText(ModiPwdActivity.this, "请填写完整信息！",
								Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}

				if (msg.obj != null) {
					Toast.makeText(ModiPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	};
}
