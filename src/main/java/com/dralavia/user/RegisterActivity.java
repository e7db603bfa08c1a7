/*
 * Runs the phone-number sign-up screen: requesting an SMS code with a 60-second resend countdown,
 * checking the form, and posting the registration. Network callbacks and the TimerTask never touch
 * views directly; they post MSG_VERIFY, MSG_SUCC or MSG_FAIL to the shared handler, which updates
 * the button, shows toasts or closes the page. timer, task and timeNum are shared between
 * sendVerifyCode and the handler. Submitting runs checkRegisterInfo first and calls registerInfo
 * only if every check passes.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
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
 * 用户注册
 * */
public class RegisterActivity extends BaseActivity {
	// 控件
	private EditText usrPhone = null;// 注册手机号
	private EditText usrName = null;// 姓名
	private EditText verifyCode = null;// 验证码
	private EditText usrPwd = null;// 用户密码
	private EditText usrPwdCfm = null;// 用户密码确认

	private Button btn_submit = null;
	
	private TextView btnVerify = null;//发送验证码
	/**
	 * Counts down once per timer tick. The handler puts it back to 60 when it reaches 0, so the
	 * next countdown starts from the full value.
	 */
	private int timeNum = 60;//60秒再次发送验证码
	private Timer timer = null;  
	private TimerTask task = null;
	
	/**
	 * Created in the registration request's onStart and dismissed in both the success and failure
	 * callbacks.
	 */
	private CustomProgressDialog dialog=null;//等待窗口

	private static final int MSG_VERIFY = 0;//验证码
	private static final int MSG_SUCC = 1;//操作成功
	/**
	 * MSG_FAIL only shows msg.obj as a toast. Because of that, sendVerifyCode also uses it to
	 * report a successful SMS send.
	 */
	private static final int MSG_FAIL = 2;//失败


	/**
	 * The handler is built during field initialisation, so it is bound to the thread that creates
	 * the activity. The TimerTask posts to it from the Timer thread, so all view changes happen on
	 * that creating thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERIFY:
				btnVerify.setClickable(false);
				// Each tick shows the value first and then decrements it. Tick 1 shows "60秒" and
				// leaves 59. Tick 60 shows "1秒", leaves 0, and in the same call the label is
				// restored to "获取验证码".
				btnVerify.setText(timeNum+"秒");
				timeNum--;
				if(timeNum<=0){
					// Cancelling stops further ticks. Nulling timer and task and restoring timeNum
					// lets a later sendVerifyCode start a fresh countdown.
					timer.cancel();
					btnVerify.setClickable(true);
					btnVerify.setText("获取验证码");
					timer = null;
					task = null;
					timeNum = 60;
				}
				break;
			case MSG_SUCC:
				if(msg.obj!=null)
					UIHelper.ToastMessage(RegisterActivity.this, msg.obj.toString());
				// The toast is shown before backBtn closes the page, so the success text appears
				// as the screen goes away.
				backBtn(null);
				break;
			case MSG_FAIL:
				if(msg.obj!=null)
					UIHelper.ToastMessage(RegisterActivity.this, msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reg);
		pageName = "RegisterActivity";
		
		usrPhone = (EditText) findViewById(R.id.txt_user_phone);
		usrName = (EditText) findViewById(R.id.txt_user_name);
		verifyCode = (EditText) findViewById(R.id.txt_verify_code);

		usrPwd = (EditText) findViewById(R.id.txt_user_pw);
		usrPwdCfm = (EditText) findViewById(R.id.txt_user_pw1);
		btnVerify = (TextView) findViewById(R.id.btn_fetch_verify);
		btn_submit = (Button) findViewById(R.id.btn_user_submit);

		btn_submit.setOnClickListener(new SubmitBtnClickListiner());
		CheckBox cb_prot = (CheckBox) findViewById(R.id.cb_sel_prot);
		// Only this listener changes whether submit is clickable. Unticking the agreement box
		// blocks submission; ticking it allows submission again.
		cb_prot.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	                if(isChecked){
	                	btn_submit.setClickable(true);
	                }
	                else{
	                	btn_submit.setClickable(false);
	                }
	            }
	        });
		TextView txt_prot = (TextView) findViewById(R.id.txt_prot);
		txt_prot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(RegisterActivity.this, ProtocolActivity.class);
				startActivity(intent);
			}
		});
	}

	
	/**验证用户注册信息**/
	private boolean checkRegisterInfo(){
		// Checks run in a fixed order: phone, code, name, then passwords. Only the first failure
		// is reported, so the user sees one toast at a time.
		boolean result=true;//验证结果
		String phone=usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)){
			result=false;
			handler.obtainMessage(MSG_FAIL, "请输入正确的手机号码！").sendToTarget();
		}
		else{
			String verify=verifyCode.getText().toString();
			if(verify==null || verify.equals("")){
				result=false;
				handler.obtainMessage(MSG_FAIL, "请输入验证码！").sendToTarget();
			}
			else{
				String name=usrName.getText().toString();
				if(name==null||name.equals("")){
					result=false;
					handler.obtainMessage(MSG_FAIL, "请填写真实姓名！").sendToTarget();
				}
				else{
					String pw=usrPwd.getText().toString();
					String pw1=usrPwdCfm.getText().toString();
					// Fails if either password field is empty or the two differ. For example,
					// "abc" and "abd" are rejected with the mismatch message.
					if(StringUtils.isEmpty(pw) || StringUtils.isEmpty(pw1) || !pw.equals(pw1)){
						result=false;
						handler.obtainMessage(MSG_FAIL, "密码为空或两次密码不一致！").sendToTarget();
					}
				}
			}
		}
		return result;
	}
	/**用户注册**/
	private void registerInfo(){
		NetParams params = new NetParams();
		params.addBodyParameter("mobile", usrPhone.getText().toString());
		params.addBodyParameter("name", usrName.getText().toString());
		String pwd=usrPwd.getText().toString();//Base64编码
		// The server receives the password as the Base64 text of its bytes in the platform's
		// default charset, not as plain text.
		String pwdEnc=Base64.encode(pwd.getBytes());
		params.addBodyParameter("pwd", pwdEnc);
		params.addBodyParameter("code", verifyCode.getText().toString());
		
		HttpUtils http = new HttpUtils();
		// Registration attaches the shared HttpCookieStore.cookieStore, so cookies set by this
		// request go into that shared store.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/user/reg", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						dialog = CustomProgressDialog.createDialog(RegisterActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(dialog!=null)
							dialog.dismiss();
						String msg=responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							// getString returns a value's text, so both a JSON boolean true and
							// the string "true" match. A missing "success" or "message" key, or a
							// body that is not JSON, throws JSONException and falls into the
							// catch.
							String success=jsonObject.getString("success");
							if ("true".equals(success)) {
								handler.obtainMessage(MSG_SUCC, "注册成功！")
										.sendToTarget();
							}
							else
								handler.obtainMessage(MSG_FAIL,jsonObject.getString("message")).sendToTarget();
						} catch (JSONException e) {
							handler.obtainMessage(MSG_FAIL, "注册失败！").sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(dialog!=null)
							dialog.dismiss();
						// The failure text from xUtils is shown as-is. If it is null, the handler
						// shows nothing.
						handler.obtainMessage(MSG_FAIL, msg).sendToTarget();
					}
				});
	}
	
	// 提交按钮点击监听，验证信息后，提交注册信息
	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			/**验证用户注册信息**/
			if(checkRegisterInfo()){
				/**用户注册**/
				registerInfo();
			}
		}
	}

	//发送验证码
	@SuppressWarnings("deprecation")
	public void sendVerifyCode(View view){
		String phone=usrPhone.getText().toString();
		if(!Validate.checkMobile(phone)){//手机格式不正确
			Toast.makeText(RegisterActivity.this, 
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
			// With no delay and a 1000 ms period, the first tick runs at once. The button becomes
			// unclickable before the network request is even sent.
			timer.schedule(task, 0,1000);//过60秒再次验证可用  
			NetParams params = new NetParams();				
			params.addBodyParameter("mobile", usrPhone.getText().toString());
			// The "reg" type tells the shared sendMobileVadate endpoint that this code is for
			// sign-up. The reset screen sends "reset" to the same URL.
			params.addBodyParameter("type", "reg");			
			HttpUtils http = new HttpUtils();
			// This request does not configure the shared cookie store, unlike registerInfo.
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
									handler.obtainMessage(MSG_FAIL,
											"成功发送验证信息到您的手机，请查看！").sendToTarget();
								}
								else{
									// The server's own "message" text is shown when "success" is
									// anything other than "true".
									handler.obtainMessage(MSG_FAIL, 
											jsonObject.getString("message")).sendToTarget();;
								}
								
							} catch (JSONException e) {
								handler.obtainMessage(MSG_FAIL, 
										"验证码发送失败，请重试！").sendToTarget();
								e.printStackTrace();
							}
						}
	
						@Override
						public void onFailure(HttpException error, String msg) {
							handler.obtainMessage(MSG_FAIL, msg).sendToTarget();
						}
					});
		}
	}
	
	public void backBtn(View view) {
		// The activity is removed from MainApplication's list before finishing, so the list no
		// longer holds it once it closes.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
}
