/*
 * Registration screen that sends an SMS code to a phone number and then creates an account with a
 * password. sendVerifyCode starts a one-second Timer and makes a code with
 * StringUtils.genVerifyCode(6). It posts that code and the phone number to the SMS endpoint, and
 * stores the code in the shared AppHelper.verifyCode only if the server answers with code "0". The
 * Timer ticks reach the handler, which counts the fetch button down from 60. On submit,
 * checkRegisterInfo compares the typed code with that shared value and checks the passwords, and
 * then registerInfo posts the phone and password. Every outcome is shown as a toast through the
 * handler, and MSG_SUCC also closes the screen.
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
import com.dralavia.common.CustomProgressDialog;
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

public class UserRegGlwkActivity extends BaseActivity {
	private CustomProgressDialog dialog;
	private static final int MSG_VERIFY = 0;
	private static final int MSG_SUCC = 1;
	private static final int MSG_FAIL = 2;
	
	private Button btn_submit;
	private EditText usrPhone;
	private EditText verifyCode;
	private EditText usrPwd;
	private EditText usrPwdCfm;
	//定义倒计时的按钮；
	private TextView btnVerify = null;
	/**
	 * Seconds left in the fetch-button countdown. Only the handler lowers it, and it goes back to
	 * 60 when the countdown ends.
	 */
	private int timeNum = 60;
	/**
	 * Timer and task exist for one countdown only; the handler cancels the timer and nulls both at
	 * zero.
	 */
	private Timer timer = null;
	private TimerTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reg_glwk);
		
		usrPhone = (EditText)findViewById(R.id.txt_user_phone);
		verifyCode = (EditText)findViewById(R.id.txt_verify_code);
		usrPwd = (EditText)findViewById(R.id.txt_user_pw);
		usrPwdCfm = (EditText)findViewById(R.id.txt_user_pw1);
		btnVerify = (TextView)findViewById(R.id.btn_fetch_verify);
		
		btn_submit = (Button)findViewById(R.id.btn_user_submit);
		// 处理注册提交按钮消息
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查数据
				if (checkRegisterInfo()) {
					// The stored code is cleared as soon as the request is queued, before any
					// reply arrives, so every submit needs a newly sent SMS code.
					registerInfo();
					AppHelper.verifyCode="";
				}
			}
		});
	}
	
	private boolean checkRegisterInfo() {
		String phone = usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)) {
			handler.obtainMessage(MSG_FAIL,"请输入正确的手机号码！").sendToTarget();
			return false;
		}
		String verify = verifyCode.getText().toString();
		// Input passes only if it equals the code stored by the SMS success callback.
		if(StringUtils.isEmpty2(verify) || !verify.equals(AppHelper.verifyCode)) {
			handler.obtainMessage(MSG_FAIL,"验证码输入不正确！").sendToTarget();
			return false;
		}
		String pw = usrPwd.getText().toString();
		String pw1 = usrPwdCfm.getText().toString();
		// Both fields must be non-empty and identical; for example "abc" and "abd" fail here.
		if(StringUtils.isEmpty(pw)||
		    StringUtils.isEmpty(pw1) || !pw.equals(pw1)) {
			handler.obtainMessage(MSG_FAIL,"密码为空或两次密码不一致！").sendToTarget();
			return false;
		}
		return true;
	}

	private void registerInfo() {
		NetParams params = new NetParams();
		params.addBodyParameter("mobile", usrPhone.getText().toString());
		params.addBodyParameter("passwd", usrPwd.getText().toString());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"api/app/register",
				params, new RequestCallBack<String>() {

				public void onStart() {
					// The progress dialog opens when the request starts and is dismissed on both
					// success and failure.
					dialog = CustomProgressDialog.createDialog(UserRegGlwkActivity.this);
					dialog.setMessage("请稍后……");
					dialog.show();
				}

				public void onLoading(long total, long current, boolean isUploading) {
				}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					if(dialog!=null)
						dialog.dismiss();
						String msg = responseInfo.result;
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("code");
							if("0".equals(success))
							{
								// MSG_SUCC shows this text and then calls backBtn, so the screen
								// closes after a successful registration.
								handler.obtainMessage(MSG_SUCC,"注册成功！").sendToTarget();
							}else{
								handler.obtainMessage(MSG_FAIL,jsonObject.getString("msg")).sendToTarget();
							}
						} catch (JSONException e) {
							handler.obtainMessage(MSG_FAIL,"注册失败！").sendToTarget();
							e.printStackTrace();
						}
					}


					@Override
				public void onFailure(HttpException error, String msg) {
					if(dialog!=null)
						dialog.dismiss();
					// Network errors show the library's message; if it is null, the handler shows
					// nothing.
					handler.obtainMessage(MSG_FAIL,msg).sendToTarget();
				}
		});
	}
	
	public void sendVerifyCode(View view){
		String phone = usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)) {
			Toast.makeText( this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
    	// With a delay of 0 and a period of 1000 ms, the first tick comes at once, so the button
    	// is locked almost right after the tap.
    	timer = new Timer();  
	    task = new TimerTask() {  
	      //定义一个任务，每隔一秒发送一个更新数量的消息；
	      public void run() {  
	        // The task runs on the Timer's own thread, so it only posts a message; the handler
	        // changes the button on the main thread.
	        handler.sendEmptyMessage(MSG_VERIFY);  
	      }  
	    };  
	    timer.schedule(task, 0, 1000);  
		String code = StringUtils.genVerifyCode(6);
		NetParams params = new NetParams();
		params.addBodyParameter("templateId", "406996");
	    params.addBodyParameter("mobile", usrPhone.getText().toString());
	    params.addBodyParameter("content", code);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "api/app/smsSend",
				params, new RequestCallBack<String>() {

				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String msg = responseInfo.result;
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("code");
						if("0".equals(success))
						{
							handler.obtainMessage(MSG_FAIL,"成功发送验证信息到您的手机，请查看！").sendToTarget();
							// The expected code is stored only after the server confirms the SMS
							// was sent.
							AppHelper.verifyCode = code;
						}else{
							handler.obtainMessage(MSG_FAIL,jsonObject.getString("msg")).sendToTarget();
						}
					} catch (JSONException e) {
						handler.obtainMessage(MSG_FAIL,"验证码发送失败，请重试！").sendToTarget();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					handler.obtainMessage(MSG_FAIL,msg).sendToTarget();
				}
		});

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){      
	    	@Override  
	    	public void handleMessage(Message msg) {  
	    		//更新成获取验证码60秒后,才可以点击事件 
	    		switch (msg.what) {
	    		case MSG_VERIFY:
	    			//按键不可用
	    			btnVerify.setClickable(false);
					// Trace: the first tick shows "60秒" and lowers timeNum to 59. The sixtieth
					// tick shows "1秒" and lowers it to 0, which cancels the timer, unlocks the
					// button, restores its label and sets timeNum back to 60.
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
	    		case MSG_SUCC:
	    			if(msg.obj != null) {
	    				UIHelper.ToastMessage(UserRegGlwkActivity.this, msg.obj.toString());
	    			}
	    			backBtn(null);
	    			break;
	    		case MSG_FAIL:
	    			if(msg.obj!=null) {
	    				UIHelper.ToastMessage(UserRegGlwkActivity.this, msg.obj.toString());
	    			}
	    			break;
	    		}
	    	}  
	};  
	
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through backBtn so the activity is also removed from the
            // application's list; the super call still runs afterwards.
            backBtn(null);
        }
        return super.onKeyUp(keyCode, event);
    }

    public void backBtn(View view) {
    	MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
