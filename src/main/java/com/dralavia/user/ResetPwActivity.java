/*
 * Runs the password-reset screen: sending an SMS code with a 60-second countdown, checking the
 * phone, code and new password, and posting the reset. Timer ticks and network callbacks post to
 * the shared handler, which changes the button text or shows a toast. timer, task and timeNum are
 * shared between sendVerifyCode and the handler. A successful reset closes the page through
 * backBtn.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.pay.alipay.Base64;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.dralavia.utils.Validate;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dralavia.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户重置密码
 * */
public class ResetPwActivity extends BaseActivity {
	// 控件
	private EditText usrPhone = null;// 注册手机号
	private EditText verifyCode = null;// 验证码
	private EditText usrPwd = null;// 用户密码
	private EditText usrPwdCfm = null;// 用户密码确认

	private Button btn_submit = null;
	
	private TextView btnVerify = null;//发送验证码
	/**
	 * Same countdown as the sign-up screen. The handler decrements it each second and resets it to
	 * 60 after it reaches 0.
	 */
	private int timeNum = 60;//60秒再次发送验证码
	private Timer timer = null;  
	private TimerTask task = null;

	private static final int MSG_VERIFY = 0;//验证码
	/**
	 * The only message besides the countdown. It just toasts msg.obj, so it carries success
	 * notices as well as errors.
	 */
	private static final int MSG_ERROR = 1;//提示信息

	/**
	 * Created during field initialisation, so it is bound to the activity's creating thread. The
	 * Timer thread posts countdown ticks through it instead of changing views itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERIFY:
				btnVerify.setClickable(false);
				// The value is shown before decrementing, so the label runs "60秒" down to "1秒". On
				// the 60th tick it is then replaced by "获取验证码".
				btnVerify.setText(timeNum+"秒");
				timeNum--;
				if(timeNum<=0){
					// Stopping the timer and clearing timer and task lets the next sendVerifyCode
					// build a new pair.
					timer.cancel();
					btnVerify.setClickable(true);
					btnVerify.setText("获取验证码");
					timer = null;
					task = null;
					timeNum = 60;
				}
				break;
			case MSG_ERROR:
				if(msg.obj!=null)
					UIHelper.ToastMessage(ResetPwActivity.this, msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reset_pw);
		pageName = "ResetPwActivity";
		
		usrPhone = (EditText) findViewById(R.id.txt_user_phone);
		verifyCode = (EditText) findViewById(R.id.txt_verify_code);

		usrPwd = (EditText) findViewById(R.id.txt_user_pw);
		usrPwdCfm = (EditText) findViewById(R.id.txt_user_confirmpw);
		btnVerify = (TextView) findViewById(R.id.btn_fetch_verify);
		btn_submit = (Button) findViewById(R.id.btn_user_submit);
		// Unlike sign-up, there is no agreement checkbox, so submit is always wired to the
		// validating listener.
		btn_submit.setOnClickListener(new SubmitBtnClickListiner());
	}

	//发送验证码
	public void sendVerifyCode(View view){
		String phone=usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)){//手机格式不正确
			Toast.makeText(ResetPwActivity.this, 
					"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		}else{
			//发送验证码请求
			timer = new Timer();  
			task = new TimerTask() {  
			    @Override  
			    public void run() {  
			    	handler.sendEmptyMessage(MSG_VERIFY);  
			    }  
			};  
			// The first tick fires immediately, making the button unclickable before the code
			// request goes out.
			timer.schedule(task, 0,1000);//过60秒再次验证可用  
			NetParams params = new NetParams();				
			params.addBodyParameter("mobile", usrPhone.getText().toString());
			// "reset" marks this code request as a password reset on the endpoint shared with
			// sign-up.
			params.addBodyParameter("type", "reset");			
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL + "f/app/user/sendMobileVadate",
					params,new RequestCallBack<String>() {
						@Override
						public void onStart() {}
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {}
	
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String msg=responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(msg);
								String success=jsonObject.getString("success");
								if ("true".equals(success)) {
									handler.obtainMessage(MSG_ERROR, "成功发送验证信息到您的手机，请查看！").sendToTarget();
								}
								else
									handler.obtainMessage(MSG_ERROR,jsonObject.getString("message")).sendToTarget();
							} catch (JSONException e) {
								handler.obtainMessage(MSG_ERROR, "发送验证码失败！").sendToTarget();
								e.printStackTrace();
							}
						}
	
						@Override
						public void onFailure(HttpException error, String msg) {
							handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
						}
					});
		}
	}
	
	/**验证重置密码信息**/
	private boolean checkRegisterInfo(){
		// Checks run in a fixed order: phone, code, password, confirmation, match. Each failure
		// posts its own toast and stops the later checks.
		boolean result=true;//验证结果
		String phone=usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)){
			result=false;
			handler.obtainMessage(MSG_ERROR, "请输入正确的手机号码！").sendToTarget();
		}
		else{
			String verify=verifyCode.getText().toString();
			if(verify==null || verify.equals("")){
				result=false;
				handler.obtainMessage(MSG_ERROR, "请输入验证码！").sendToTarget();
			}
			else{
				if (StringUtils.isEmpty(usrPwd.getText().toString())) {
					result=false;
					handler.obtainMessage(MSG_ERROR, "请输入密码！")
						.sendToTarget();
				}
				else if(StringUtils.isEmpty(usrPwdCfm.getText().toString())){
					result=false;
					handler.obtainMessage(MSG_ERROR, "请输入确认密码！").sendToTarget();
				} else if (!usrPwdCfm.getText().toString().equals(usrPwd.getText().toString())) {
					result=false;
					handler.obtainMessage(MSG_ERROR, "两次输入密码不一致！")
						.sendToTarget();
				}
				else
					result=true;
					
			}
		}
		return result;
	}
	// 提交按钮点击监听，验证信息后，提交重置密码信息
	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			/**验证重置密码信息**/
			if(checkRegisterInfo()){
				NetParams params = new NetParams();
				params.addBodyParameter("mobile", usrPhone.getText().toString());
				String pwd=usrPwd.getText().toString();//Base64编码
				// The new password is sent as Base64 of its default-charset bytes.
				String pwdEnc=Base64.encode(pwd.getBytes());
				params.addBodyParameter("pwd", pwdEnc);
				params.addBodyParameter("code", verifyCode.getText().toString());
				
				HttpUtils http = new HttpUtils();
				// No cookie store is configured on this request.
				http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/user/resetpwd", params,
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
								String msg=responseInfo.result;
								try {
									JSONObject jsonObject = new JSONObject(msg);
									String success=jsonObject.getString("success");
									if ("true".equals(success)) {
										handler.obtainMessage(MSG_ERROR, "操作成功！").sendToTarget();
										// The toast is posted to the handler before the page
										// finishes, so "操作成功！" is queued ahead of the close.
										backBtn(null);
									}
									else
										handler.obtainMessage(MSG_ERROR,
												jsonObject.getString("message")).sendToTarget();
								} catch (JSONException e) {
									handler.obtainMessage(MSG_ERROR, "操作失败！").sendToTarget();
									e.printStackTrace();
								}
							}
	
							@Override
							public void onFailure(HttpException error, String msg) {
								handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
							}
						});
			}
		}
	}

	public void backBtn(View view) {
		// The activity is removed from MainApplication's list before finishing.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
}
