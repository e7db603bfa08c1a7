/*
 * Password-reset screen that checks the phone number with an SMS code and then sends a new
 * password. sendVerifyCode runs the same countdown and SMS request as registration, with a
 * different template id, and stores the code in AppHelper.verifyCode once the server returns "0".
 * SubmitBtnClickListiner validates the form through checkRegisterInfo, posts the phone and new
 * password, and clears the stored code. Only two message kinds are used: MSG_VERIFY moves the
 * countdown on by one tick, and MSG_ERROR shows any text as a toast, success notices included.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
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

public class UserResetpwGlwkActivity extends BaseActivity {
	private static final int MSG_VERIFY = 0;
	private static final int MSG_ERROR = 1;
	
	private Button btn_submit;
	private EditText usrPhone;
	private EditText verifyCode;
	private EditText usrPwd;
	private EditText usrPwdCfm;
	//定义倒计时的按钮；
	private TextView btnVerify = null;
	/**
	 * Seconds left in the fetch-button countdown. Only the handler lowers it, and it goes back to
	 * 60 at zero.
	 */
	private int timeNum = 60;
	/**
	 * Timer and task live for one countdown; the handler cancels the timer and nulls both when it
	 * finishes.
	 */
	private Timer timer = null;
	private TimerTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_resetpw_glwk);
		
		usrPhone = (EditText)findViewById(R.id.txt_user_phone);
		verifyCode = (EditText)findViewById(R.id.txt_verify_code);
		usrPwd = (EditText)findViewById(R.id.txt_user_pw);
		usrPwdCfm = (EditText)findViewById(R.id.txt_user_confirmpw);
		btnVerify = (TextView)findViewById(R.id.btn_fetch_verify);
		
		btn_submit = (Button)findViewById(R.id.btn_user_submit);
		// 处理提交按钮消息
		btn_submit.setOnClickListener(new SubmitBtnClickListiner());
	}
	
	/*##############################################################
	 * 验证码按钮处理函数                                                *   
	 *##############################################################
	 */
	public void sendVerifyCode(View view){
		String phone = usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)) {
			Toast.makeText( this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
    	// A new Timer with a 0 ms delay and a 1000 ms period posts its first tick straight away,
    	// so the button locks almost at once.
    	timer = new Timer();  
	    task = new TimerTask() {  
	      //定义一个任务，每隔一秒发送一个更新数量的消息；
	      public void run() {  
	        // Runs on the Timer thread and only posts a message; the button itself changes in the
	        // handler on the main thread.
	        handler.sendEmptyMessage(MSG_VERIFY);  
	      }  
	    };  
	    timer.schedule(task, 0, 1000);  
		String code = StringUtils.genVerifyCode(6);
		NetParams params = new NetParams();
		params.addBodyParameter("templateId", "407231");
	    params.addBodyParameter("mobile", usrPhone.getText().toString());
	    params.addBodyParameter("content", code);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "api/app/smsSend",
				params, new RequestCallBack<String>() {
				public void onStart() {}
				@Override
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String msg = responseInfo.result;
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("code");
						if("0".equals(success))
						{
							handler.obtainMessage(MSG_ERROR,"成功发送验证信息到您的手机，请查看！").sendToTarget();
							// The code becomes the expected value only after the server reports
							// that the SMS was sent.
							AppHelper.verifyCode = code;
						}else{
							handler.obtainMessage(MSG_ERROR,jsonObject.getString("msg")).sendToTarget();
						}
					} catch (JSONException e) {
						handler.obtainMessage(MSG_ERROR,"验证码发送失败，请重试！").sendToTarget();
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// Shows the library's failure text; a null message shows nothing.
					handler.obtainMessage(MSG_ERROR,msg).sendToTarget();
				}
		});
	}

	private boolean checkRegisterInfo() {
		String phone = usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)) {
			handler.obtainMessage(MSG_ERROR,"请输入正确的手机号码！").sendToTarget();
			return false;
		}
		String verify = verifyCode.getText().toString();
		// The checks run in order: phone, code, password, confirmation, then match. Only the first
		// failure is reported, so a wrong code hides any empty password.
		if(StringUtils.isEmpty2(verify) || !verify.equals(AppHelper.verifyCode)) {
			handler.obtainMessage(MSG_ERROR,"验证码输入不正确！").sendToTarget();
			return false;
		}else if(StringUtils.isEmpty(usrPwd.getText().toString())){
			handler.obtainMessage(MSG_ERROR,"请输入密码！").sendToTarget();
			return false;
		}else if(StringUtils.isEmpty(usrPwdCfm.getText().toString())){
			handler.obtainMessage(MSG_ERROR,"请输入确认密码！").sendToTarget();
			return false;
		}else if(!usrPwdCfm.getText().toString().equals(usrPwd.getText().toString())){
			handler.obtainMessage(MSG_ERROR,"两次输入密码不一致！").sendToTarget();
			return false;
		}
		return true;
	}


	 //定义倒计时
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {        
		    	@Override  
		    	public void handleMessage(Message msg) {  
		    		//更新成获取验证码60秒后,才可以点击事件 
		    		switch (msg.what) {
		    		case MSG_VERIFY:
		    			//按键不可用
		    			btnVerify.setClickable(false);
						// Trace: the first tick shows "60秒" and leaves 59. The sixtieth shows "1秒"
						// and leaves 0, which cancels the timer, unlocks the button, restores its
						// label and resets the count to 60.
						btnVerify.setText(timeNum + "秒");
		        		timeNum--;  
		        		if(timeNum<=0)
		        		{
		        			timer.cancel();
		        			btnVerify.setClickable(true);
		        			btnVerify.setText("获取验证码");
		        			timer = null;
		        			task = null;
		        			timeNum = 60;
		        		}
		    			break;
		    		case MSG_ERROR:
		    			if(msg.obj != null) {
		    				// Null text is skipped, so a failure callback with no message shows no
		    				// toast.
		    				UIHelper.ToastMessage(UserResetpwGlwkActivity.this, msg.obj.toString());
		    			}
		    			break;
		    		}
		    	}  
		};  
		/*================================================
		 * 功 能: 提交按钮处理                               
		 *==============================================*/
		private class SubmitBtnClickListiner implements View.OnClickListener {
	       public void onClick(View v) {
			// Nothing is sent unless every field check passes; each failure has already shown its
			// own toast.
			if (checkRegisterInfo()) {
				NetParams params = new NetParams();
				params.addBodyParameter("mobile", usrPhone.getText().toString());
				params.addBodyParameter("passwd", usrPwd.getText().toString());
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "api/app/updatemobile",
						params, new RequestCallBack<String>() {

								public void onStart() {}
								public void onLoading(long total, long current, boolean isUploading) {}
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									String msg = responseInfo.result;
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(msg);
										String success = jsonObject.getString("code");
										if("0".equals(success))
										{
											handler.obtainMessage(MSG_ERROR,"操作成功！").sendToTarget();
											// Once the server returns "0", the notice is queued
											// and backBtn closes the screen.
											backBtn(null);
										}else{
											handler.obtainMessage(MSG_ERROR,jsonObject.getString("msg")).sendToTarget();
										}
									} catch (JSONException e) {
										handler.obtainMessage(MSG_ERROR,"操作失败！").sendToTarget();
										e.printStackTrace();
									}
								}
								@Override
								public void onFailure(HttpException error, String msg) {
									handler.obtainMessage(MSG_ERROR,msg).sendToTarget();
								}
						});
				// The stored code is cleared right after the request is queued, before the reply,
				// so a failed reset needs a new SMS code.
				AppHelper.verifyCode="";
			}
		}
	}
    
    /*     #############################################
     *      退出功能                          
     *      #############################################
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through backBtn so the activity is removed from the application's
            // list; the super call still runs.
            backBtn(null);
        }
        return super.onKeyUp(keyCode, event);
    }

    public void backBtn(View view) {
    	// Removes the screen from the application's activity list before finishing it.
    	MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
