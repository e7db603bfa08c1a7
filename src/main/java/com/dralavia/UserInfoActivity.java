/*
 * Shows the user's mobile, name and email on a portrait screen with no title bar. onCreate binds
 * the three text views and then starts a background thread that runs obtainRechgInfo. That method
 * posts AppHelper.UserId as "mobile" to the user-info endpoint and reads the JSON reply. Results
 * reach the screen only through mHandler: MON_DATA carries the reply's "data" object for the
 * views, and MON_ERROR carries text to show as a toast.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
	private static final int MON_DATA = 0;
	private static final int MON_ERROR = 2;
	
	private TextView user_mobile;
	private TextView user_name;
	private TextView user_email;

	/**
	 * Created while the activity is built on the main thread, so the no-argument Handler binds to
	 * the main looper; this is what lets replies from the worker thread update the views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					JSONObject data = null;
					try {
						data = (JSONObject) msg.obj;
						// If any of the three keys is missing, getString throws, so any views not
						// yet set keep their old text and the error is only logged.
						user_mobile.setText(data.getString("mobile"));
						user_name.setText(data.getString("username"));
						user_email.setText(data.getString("email"));
					} catch (Exception e) {
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_ERROR:
				if (msg.obj != null) {
					Toast.makeText(UserInfoActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so these calls must keep
		// this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.user_info2);
		
		user_mobile = (TextView) findViewById(R.id.user_info_mobile);
		user_name = (TextView) findViewById(R.id.user_info_name);
		user_email = (TextView) findViewById(R.id.user_info_email);

		//初始化显示
		new Thread() {
			public void run() {
				Looper.prepare();
				// Runs the blocking POST off the main thread; all results come back as messages to
				// mHandler.
				obtainRechgInfo();
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}

	public void obtainRechgInfo(){
		String urlStr = AppHelper.HTTPRUL + "api/app/obtainUserInfo";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", AppHelper.UserId));
		JSONObject jsonObject;
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// A "code" of "0" means success; any other value sends the server's own "msg" text
				// to be shown.
				if("0".equals(success))
				{
					JSONObject data = jsonObject
							.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				}else{
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reached when the reply is not valid JSON or lacks "code", "data" or "msg".
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
			}
		} else {
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}
	
	public void backBtn(View view){
		// Removes the screen from the application's activity list before finishing it.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	
}
