/*
 * Logs a user in with a mobile number and password and remembers their choices in the "sxevcg"
 * preferences. onCreate restores the saved account, the password and both checkboxes. The checkbox
 * listeners copy the box states into isSavePw and isAuto, which the submit handler writes back
 * after a successful login. The submit listener checks both fields and posts them to the login
 * endpoint with HttpUtils. On a "100" reply it stores the credentials in AppHelper, saves the
 * preferences and opens MainActivity.
 */
package com.dralavia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 用户登陆
 */
public class LoginActivity extends BaseActivity {
	private EditText myEdit_UserId, myEdit_UserPw;
	private CheckBox myCkb_SavePw, myCkb_Auto;
	private Button myBtn_Submit;
	private SharedPreferences preference;

	/**
	 * These hold "1" or "0", are kept in step with the checkboxes by their listeners, and are
	 * saved as strings only after a successful login.
	 */
	private String isSavePw = "0", isAuto = "0";
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Registered with MainApplication here and removed again in backBtn.
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_login);
		
		// 登陆部分
		myEdit_UserId = (EditText) findViewById(R.id.etx_User_UserNo);
		myEdit_UserPw = (EditText) findViewById(R.id.etx_User_UserPw);

		myCkb_SavePw = (CheckBox) findViewById(R.id.ckb_Login_SavePw);
		// Listeners are attached before the saved state is restored below, so the setChecked calls
		// there also update isSavePw and isAuto whenever they change a box.
		myCkb_SavePw.setOnCheckedChangeListener(new CheckBoxListener());

		myCkb_Auto = (CheckBox) findViewById(R.id.ckb_Login_Auto);
		myCkb_Auto.setOnCheckedChangeListener(new LoginAutoListener());

		// 登陆提交按钮
		myBtn_Submit = (Button) findViewById(R.id.btn_User_Submit);// 提交登陆按钮
		myBtn_Submit.setOnClickListener(new SubmitBtnClickListiner());

		preference = getSharedPreferences("sxevcg",MODE_PRIVATE);
		if (preference != null) {
			myEdit_UserId.setText(preference.getString("UserNo", ""));
			//判断是否勾选【保存密码】
			if (preference.getString("isSavePw", "").equals("1")) {
				myEdit_UserPw.setText(preference.getString("UserPw", ""));
				myCkb_SavePw.setChecked(true);
			} else {
				myEdit_UserPw.setText("");
				// A missing key reads as "" and leaves the box checked; only a stored "0" unchecks
				// it. For example, on a first launch nothing is stored, so both boxes start
				// checked but no password is filled in.
				myCkb_SavePw.setChecked(!preference.getString("isSavePw", "").equals("0"));
			}

			//判断是否勾选【自动登录】
			if (preference.getString("isAuto", "").equals("1")) {
				myCkb_Auto.setChecked(true);
			} else {
				myCkb_Auto.setChecked(!preference.getString("isAuto", "").equals("0"));
			}
		} else {
			myCkb_SavePw.setChecked(true);
			myCkb_Auto.setChecked(true);
		}
	}

	/**
	 * 用户注册界面
	 */
	public void userReg(View v) {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, UserRegGlwkActivity.class);
		startActivity(intent);
	}

	/**
	 * 忘记密码
	 */
	public void findPw(View v){
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, UserResetpwGlwkActivity.class);
		startActivity(intent);
	}
	
	public void passwordeye(View v) {

	}

	// 用户返回按钮
	public void backBtn(View v) {
		// Also called after a successful login, so this screen closes once MainActivity has been
		// started.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	// 是否保存用户密码
	class CheckBoxListener implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				isSavePw = "1";
			} else {
				isSavePw = "0";
			}
		}
	}

	// 是否保存为自动登录
	class LoginAutoListener implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				isAuto = "1";
			} else {
				isAuto = "0";
			}
		}
	}

	/**
	 * 提交按钮的单击事件监听类
	 */
	private class SubmitBtnClickListiner implements OnClickListener {
		public void onClick(View v) {
			String userId = myEdit_UserId.getText().toString();
			String userPw = myEdit_UserPw.getText().toString();
			// The account is checked first, so a form with both fields empty reports only the
			// missing account.
			if (StringUtils.isEmpty(userId)) {
				UIHelper.ToastMessage(LoginActivity.this, "请输入登录账户信息！");
			} else if (StringUtils.isEmpty(userPw)) {
				UIHelper.ToastMessage(LoginActivity.this, "请输入登录密码信息！");
			} else {
				// 设置参数
				NetParams params = new NetParams();
				params.addBodyParameter("mobile", myEdit_UserId.getText().toString());
				params.addBodyParameter("password", myEdit_UserPw.getText().toString());
				HttpUtils http = new HttpUtils();

				// Sends the request asynchronously. The callbacks show a progress dialog at start
				// and dismiss it on either outcome.
				http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL + "api/app/login", params,new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// 显示正在加载进度条
						dialog = CustomProgressDialog.createDialog(LoginActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null) {
							dialog.dismiss();
						}

						// 登录返回的内容
						String msg = responseInfo.result;

						// 验证用户账户
						if ("100".equals(msg)) {
							// Reached only when the response body is exactly "100"; any other body
							// takes the else branch and is reported as wrong credentials.
							AppHelper.UserId = myEdit_UserId.getText().toString();
							AppHelper.UserPwd = myEdit_UserPw.getText().toString();

							SharedPreferences.Editor editor = preference.edit(); // 获取编辑器
							editor.putString("UserNo", myEdit_UserId.getText().toString().trim()); // 设置User账户
							editor.putString("UserPw", "1".equals(isSavePw) || "1".equals(isAuto) ? myEdit_UserPw.getText().toString().trim() : ""); // 勾选【保存密码】或【自动登录】时设置User密码
							editor.putString("isSavePw", isSavePw); // 设置是否保存密码标记
							editor.putString("isAuto", isAuto); // 设置是否自动登录标记
							editor.putString("isLogout", "0"); // 设置用户是否退出标记
							// commit writes synchronously, so the preferences are stored before
							// MainActivity is started.
							editor.commit(); // 提交修改

							UIHelper.ToastMessage(LoginActivity.this,"用户登录成功！");
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							backBtn(null);
						} else {
							// Any rejected attempt clears the shared AppHelper credentials, so
							// values from an earlier login do not remain set.
							AppHelper.UserId = "";
							AppHelper.UserPwd = "";
							UIHelper.ToastMessage(LoginActivity.this, "手机号或密码错误");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A transport failure shows the same message as rejected credentials and
						// also clears the AppHelper values.
						if (dialog != null) {
							dialog.dismiss();
						}

						AppHelper.UserId = "";
						AppHelper.UserPwd = "";
						UIHelper.ToastMessage(LoginActivity.this, "手机号或密码错误");
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}
					
				});
			}
		}
	}

}
