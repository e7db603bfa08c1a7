/*
 * Shows the splash screen fading in, then routes the user on: to the guide on first use, to the
 * login screen when saved credentials do not allow auto-login, or through a login request to the
 * main screen. Saved credentials come from shared preferences, and on success they are copied into
 * AppHelper's static user fields for later requests. Every route starts the next screen and then
 * finishes this one through backBtn.
 */
package com.dralavia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class StartActivity extends BaseActivity {
	private String userId = ""; // User id (user name)
	private String userPw = ""; // User pwd
	/**
	 * Created in the login request's onStart and dismissed in both outcomes.
	 */
	private CustomProgressDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.start, null);
		setContentView(view);
		// Fades from 30% to full opacity over 1500 ms; routing waits until the animation ends.
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(1500);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Get if the initial play display guide
				String guide = getSharedPreferences("sxevcg", MODE_PRIVATE).getString("true", "true");
				if ("true".equals(guide)) {
					Intent intent = new Intent();
					intent.setClass(StartActivity.this, GuideActivity.class);
					StartActivity.this.startActivity(intent);
					backBtn(null);
				} else {
					initial();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Initialize
	 */
	private void initial() {
		// Get login info
		SharedPreferences preference = MainApplication.getSharedPreferences("sxevcg");
		// Auto-login needs a saved user number, a saved password and isAuto equal to "1"; if any
		// is missing the login screen opens instead.
		if(preference == null || StringUtils.isEmpty(preference.getString("UserNo", "")) 
				|| StringUtils.isEmpty(preference.getString("UserPw", ""))
				|| !"1".equals(preference.getString("isAuto", ""))){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			backBtn(null);
		}else{
			// Log in
			this.userId = preference.getString("UserNo", "");
			this.userPw = preference.getString("UserPw", "");
			autoLogin();
		}
	}
	
	/**
	 * Identity verification
	 */
	public void autoLogin(){
		NetParams params = new NetParams();
		// Set call params
		params.addBodyParameter("mobile", userId);
		params.addBodyParameter("password", userPw);
		// Get url
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "api/app/login", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				dialog = CustomProgressDialog.createDialog(StartActivity.this);
				dialog.setMessage("请稍后……");
				dialog.show();
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null){
					dialog.dismiss();
				}
				String msg = responseInfo.result;
				// Only a body of exactly "100" counts as success; any other body clears the
				// AppHelper credentials and opens the login screen.
				if("100".equals(msg)){
					AppHelper.UserId = userId;
					AppHelper.UserPwd = userPw;
					Intent intent = new Intent();
					intent.setClass(StartActivity.this, MainActivity.class);
					StartActivity.this.startActivity(intent);
				}else{
					AppHelper.UserId = "";
					AppHelper.UserPwd = "";
					Intent intent = new Intent(StartActivity.this, LoginActivity.class);
					StartActivity.this.startActivity(intent);
				}
				backBtn(null);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null){
					dialog.dismiss();
				}
				// A network failure is handled the same way as a rejected login.
				AppHelper.UserId = "";
				AppHelper.UserPwd = "";
				Intent intent = new Intent(StartActivity.this, LoginActivity.class);
				StartActivity.this.startActivity(intent);
				backBtn(null);
			}
		});
	}
	
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
