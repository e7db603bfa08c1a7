/*
 * Loads one device's temperature-curve settings from the server, shows them in editable fields,
 * validates the user's edits and posts them back after a password check. The settings are eight
 * temperatures (temp1–temp8), seven day thresholds (key2–key8), a start date and an open/closed
 * flag. onCreate binds the views and starts a background thread that runs obtainRechgInfo, whose
 * result reaches the UI thread through mHandler as MON_DATA or MON_ERROR. The submit listener
 * copies field text into the String fields, checks it, and a second background thread posts it and
 * reports back through MON_ERROR.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChartDownDetailActivity extends BaseActivity{

	/**
	 * Device id taken from the launching Intent; loading is skipped when it is empty, and it is
	 * sent as "equipId" on load but as "productId" on update.
	 */
	private String equipId; 
	/**
	 * Progress dialog created only after a correct password; MON_ERROR dismisses it when it
	 * exists.
	 */
	private CustomProgressDialog dialog=null;
	private TextView tv_equipid;
	private EditText tv_startdate;
	private EditText tv_temp1;
	private EditText tv_temp2;
	private EditText tv_temp3;
	private EditText tv_temp4;
	private EditText tv_temp5;
	private EditText tv_temp6;
	private EditText tv_temp7;
	private EditText tv_temp8;
	
	private EditText tv_key2;
	private EditText tv_key3;
	private EditText tv_key4;
	private EditText tv_key5;
	private EditText tv_key6;
	private EditText tv_key7;
	private EditText tv_key8;
	private RadioGroup rg_isopen;
	private RadioButton rb_close;
	private RadioButton rb_open;
	private Button btn_Submit;
	
	/**
	 * Snapshot of the field texts taken at submit time; the update thread reads these rather than
	 * the views.
	 */
	private String startDate;
	private String temp1;
	private String temp2;
	private String temp3;
	private String temp4;
	private String temp5;
	private String temp6;
	private String temp7;
	private String temp8;
    private String key2;
    private String key3;
    private String key4;
    private String key5;
    private String key6;
    private String key7;
    private String key8;
    
	/**
	 * Message codes for mHandler: MON_DATA carries the server's "data" JSONObject, and MON_ERROR
	 * carries any text to toast, including success messages.
	 */
	private static final int MON_DATA = 0;
	private static final int MON_ERROR = 2;
	/**
	 * Date picker state, with the month zero-based as Calendar and DatePickerDialog use it;
	 * overwritten by the server's start date and by each picker choice.
	 */
	private int mYear=2017;
	private int mMonth=1;
	private int mDay=1;
	/**
	 * Flag sent as "isopen": "1" when rb_open is checked, otherwise "0", kept in sync by the
	 * RadioGroup listener.
	 */
	private String isopen="0";
	/**
	 * Created in a field initializer with no Looper argument, so it is bound to the thread that
	 * builds the activity, the main thread; background threads post here to touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				// Fields are only overwritten when the server value is non-empty, so blank values
				// leave the layout's existing text in place.
				if (msg.obj != null) {
					try {
						JSONObject data = (JSONObject) msg.obj;
						tv_equipid.setText(equipId);
						// getString throws when a key is absent, which jumps to the catch and
						// leaves every later field unfilled.
						if (!StringUtils.isEmpty2(data.getString("temp1"))) {
							tv_temp1.setText(data.getString("temp1"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp2"))) {
							tv_temp2.setText(data.getString("temp2"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp3"))) {
							tv_temp3.setText(data.getString("temp3"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp4"))) {
							tv_temp4.setText(data.getString("temp4"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp5"))) {
							tv_temp5.setText(data.getString("temp5"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp6"))) {
							tv_temp6.setText(data.getString("temp6"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp7"))) {
							tv_temp7.setText(data.getString("temp7"));
			            }
						if (!StringUtils.isEmpty2(data.getString("temp8"))) {
							tv_temp8.setText(data.getString("temp8"));
			            }
						// The date is parsed and re-formatted as yyyy-MM-dd, and its parts are
						// stored so the next picker opens on it.
						if (!StringUtils.isEmpty2(data.getString("startDate"))) {
							SimpleDateFormat sdf=   new SimpleDateFormat("yyyy-MM-dd");
							Calendar c=Calendar.getInstance();
							c.setTime(sdf.parse(data.getString("startDate")));
							tv_startdate.setText(sdf.format(c.getTime()));
							mYear= c.get(Calendar.YEAR);
							// Calendar.MONTH is zero-based, so March is stored as 2, which matches
							// what DatePickerDialog expects.
							mMonth=c.get(Calendar.MONTH);
							mDay=c.get(Calendar.DATE);
			            }
						if (!StringUtils.isEmpty2(data.getString("key2"))) {
							tv_key2.setText(data.getString("key2"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key3"))) {
							tv_key3.setText(data.getString("key3"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key4"))) {
							tv_key4.setText(data.getString("key4"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key5"))) {
							tv_key5.setText(data.getString("key5"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key6"))) {
							tv_key6.setText(data.getString("key6"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key7"))) {
							tv_key7.setText(data.getString("key7"));
			            }
						if (!StringUtils.isEmpty2(data.getString("key8"))) {
							tv_key8.setText(data.getString("key8"));
			            }
						 // Only "1" changes the radio group; checking rb_open fires the group
						 // listener, which sets isopen to "1". Any other value leaves the current
						 // selection and isopen unchanged.
						 if (!StringUtils.isEmpty2(data.getString("isopen"))) {
							 if("1".equals(data.getString("isopen"))){
								 rb_open.setChecked(true);
							 }
						 }
					} catch (Exception e) {
						// Parse or lookup failures are only logged; no toast is shown for a
						// malformed payload.
						Log.e("evcg", e.getMessage());
					} 
				}
				break;
			// Used both for errors and for the "update succeeded" notice, so it always dismisses
			// the progress dialog first.
			case MON_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(ChartDownDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}

	};

    /**
     * Binds every view, wires the date picker, radio group and submit button, then starts loading
     * on a background thread.
     */
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.chartdown_detail); 
        equipId=getIntent().getStringExtra("equipId");
        tv_equipid=(TextView)this.findViewById(R.id.tv_equipid);
        tv_temp1=(EditText)this.findViewById(R.id.tv_temp1);
        tv_temp2=(EditText)this.findViewById(R.id.tv_temp2);
        tv_temp3=(EditText)this.findViewById(R.id.tv_temp3);
        tv_temp4=(EditText)this.findViewById(R.id.tv_temp4);
        tv_temp5=(EditText)this.findViewById(R.id.tv_temp5);
        tv_temp6=(EditText)this.findViewById(R.id.tv_temp6);
        tv_temp7=(EditText)this.findViewById(R.id.tv_temp7);
        tv_temp8=(EditText)this.findViewById(R.id.tv_temp8);
        tv_key2=(EditText)this.findViewById(R.id.tv_key2);
        tv_key3=(EditText)this.findViewById(R.id.tv_key3);
        tv_key4=(EditText)this.findViewById(R.id.tv_key4);
        tv_key5=(EditText)this.findViewById(R.id.tv_key5);
        tv_key6=(EditText)this.findViewById(R.id.tv_key6);
        tv_key7=(EditText)this.findViewById(R.id.tv_key7);
        tv_key8=(EditText)this.findViewById(R.id.tv_key8);
        tv_startdate =(EditText)this.findViewById(R.id.tv_startdate);
        // Not focusable, so tapping does not bring up the keyboard; the date is changed only
        // through the picker.
        tv_startdate.setFocusable(false);
        tv_startdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {// 设置View检测Focus的变化
			@Override
			public void onFocusChange(View v, boolean hasFocus) {// 当该View，获得或者失去焦点的时候被调用
				if(hasFocus){
					// Opens the picker on the stored mYear/mMonth/mDay; the click listener below
					// does the same.
					new DatePickerDialog(ChartDownDetailActivity.this,startDateListener,mYear, mMonth, mDay).show();
				}
			}
		});
        tv_startdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ChartDownDetailActivity.this, startDateListener, mYear, mMonth,mDay).show();
			}
		});
        rg_isopen=(RadioGroup)this.findViewById(R.id.rg_isopen);
        rb_close=(RadioButton)this.findViewById(R.id.rb_close);
        rb_open=(RadioButton)this.findViewById(R.id.rb_open);
        // Maps the checked button to isopen; ids other than the two buttons leave it as it was.
        rg_isopen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rb_close.getId()) {
					isopen = "0";
				} else if (checkedId == rb_open.getId()) {
					isopen = "1";
				}
			}
		});
        btn_Submit=(Button)this.findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(new SubmitBtnClickListiner());
        // The network call must not run on the main thread, so loading happens here and results
        // return through mHandler.
        new Thread() {
			public void run() {
				// Gives this thread a Looper; quitSafely is called before loop(), so loop()
				// returns at once and the thread ends after the request.
				Looper.prepare();
				if (!StringUtils.isEmpty(equipId)) {
					obtainRechgInfo();// 获取设备配置信息
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
    } 

    /**
     * Runs on a background thread: posts equipId and sends the response to mHandler. Code "0"
     * forwards the "data" object as MON_DATA, any other code forwards the server's "msg" as
     * MON_ERROR, and a failed request or JSON error sends a fixed retry message.
     */
    public void obtainRechgInfo() {
		String urlStr = AppHelper.HTTPRUL + "api/app/getChartDownById";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));

		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// "code" is compared as a string, so a numeric 0 in the JSON matches too, because
				// getString converts it to "0".
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg"))
							.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
			}
		} else {
			// Same as obtainMessage, built by hand; the message is delivered on the main thread.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}
    
    /**
     * On key release, the back key also goes through backBtn so the activity is removed from
     * MainApplication's list before finishing.
     */
    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
               backBtn(null);  
        }  
        return super.onKeyUp(keyCode, event);  
    }  
      
    /**
     * Used by the layout's back button (view argument unused) and after a successful update, so it
     * must tolerate a null view.
     */
    public void backBtn(View view) {  
    	MainApplication.getInstance().removeActivity(this);  
    	finish();  
    }
	/**
	 * Stores the chosen date for the next picker and shows it with month + 1. Values are not
	 * zero-padded, so day 5 of March shows as year-3-5, unlike the yyyy-MM-dd text set on load.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener =
	        new DatePickerDialog.OnDateSetListener() 
	        {
	            public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) 
	            {
	            	mYear= year;
	            	mMonth=monthOfYear;
	            	mDay=dayOfMonth;
	            	tv_startdate.setText(new StringBuilder().append(mYear).append("-")
							.append((mMonth + 1)).append("-").append(mDay));
	            	
	            }
	        };
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    /**
     * Validates the form in three stages, each stopping with a toast on failure, then asks for the
     * password before starting the update thread.
     */
    private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The fields are captured here on the main thread, so edits made after the password
			// dialog opens are not sent.
			startDate=tv_startdate.getText().toString();
			temp1=tv_temp1.getText().toString();
			key2=tv_key2.getText().toString();
			temp2=tv_temp2.getText().toString();
			key3=tv_key3.getText().toString();
			temp3=tv_temp3.getText().toString();
			key4=tv_key4.getText().toString();
			temp4=tv_temp4.getText().toString();
			key5=tv_key5.getText().toString();
			temp5=tv_temp5.getText().toString();
			key6=tv_key6.getText().toString();
			temp6=tv_temp6.getText().toString();
			key7=tv_key7.getText().toString();
			temp7=tv_temp7.getText().toString();
			key8=tv_key8.getText().toString();
			temp8=tv_temp8.getText().toString();
			// Every one of the fifteen values must be non-empty according to isEmpty2.
			if(StringUtils.isEmpty2(startDate)||StringUtils.isEmpty2(temp1)||
					StringUtils.isEmpty2(key2)||StringUtils.isEmpty2(temp2)||
					StringUtils.isEmpty2(key3)||StringUtils.isEmpty2(temp3)||
					StringUtils.isEmpty2(key4)||StringUtils.isEmpty2(temp4)||
						StringUtils.isEmpty2(key5)||StringUtils.isEmpty2(temp5)||
							StringUtils.isEmpty2(key6)||StringUtils.isEmpty2(temp6)||
									StringUtils.isEmpty2(key7)||StringUtils.isEmpty2(temp7)||
											StringUtils.isEmpty2(key8)||StringUtils.isEmpty2(temp8)){
				Toast.makeText(ChartDownDetailActivity.this, "参数信息存在空值！", Toast.LENGTH_SHORT).show();
				return ;
			}
			// The thresholds must rise strictly: 1,3,5,7,9,11,13 passes, while 3 followed by 3
			// fails because the check uses >=.
			if(Float.parseFloat(key2)>=Float.parseFloat(key3)||
					Float.parseFloat(key3)>=Float.parseFloat(key4)||
					Float.parseFloat(key4)>=Float.parseFloat(key5)||
						Float.parseFloat(key5)>=Float.parseFloat(key6)||
							Float.parseFloat(key6)>=Float.parseFloat(key7)||
								Float.parseFloat(key7)>=Float.parseFloat(key8)){
				Toast.makeText(ChartDownDetailActivity.this, "后边的天数必须大于前边点的值", Toast.LENGTH_SHORT).show();
				return ;
			}
			// Each temperature must lie within 10–40 inclusive: 40 passes, 9.5 and 40.1 fail.
			if(StringUtils.toFloat(temp1)<10||StringUtils.toFloat(temp1)>40||
					StringUtils.toFloat(temp2)<10||StringUtils.toFloat(temp2)>40||
					StringUtils.toFloat(temp3)<10||StringUtils.toFloat(temp3)>40||
					StringUtils.toFloat(temp4)<10||StringUtils.toFloat(temp4)>40||
					StringUtils.toFloat(temp5)<10||StringUtils.toFloat(temp5)>40||
					StringUtils.toFloat(temp6)<10||StringUtils.toFloat(temp6)>40||
					StringUtils.toFloat(temp7)<10||StringUtils.toFloat(temp7)>40||
					StringUtils.toFloat(temp8)<10||StringUtils.toFloat(temp8)>40){
				Toast.makeText(ChartDownDetailActivity.this, "温度的取值范围为：10-40摄氏度", Toast.LENGTH_SHORT).show();
				return;
			}
			// Inflates the small password layout used as the confirmation dialog's body.
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout loginForm = (LinearLayout) inflater.inflate(
					R.layout.user_login_little, null);
			final EditText inputpw = (EditText) loginForm
					.findViewById(R.id.et_password);// 获取布局文件控件，用于输入密码
			new AlertDialog.Builder(ChartDownDetailActivity.this)
					.setTitle("下发前请确认密码！")
					.setView(loginForm)
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int whichButton) {
									// The typed password must equal AppHelper.UserPwd exactly;
									// only then is the progress dialog shown and the update thread
									// started.
									if (AppHelper.UserPwd
											.equals(inputpw.getText()
													.toString())) {
										// 密码输入正确，才可以进行下发操作
										dialog = CustomProgressDialog
												.createDialog(ChartDownDetailActivity.this);
										dialog.setMessage("请稍后……");
										dialog.show();
										// 创建线程去执行下发操作
										new Thread(new Runnable() {
											@Override
											public void run() {
												// Same Looper prepare-quit-loop pattern as the
												// loading thread, so the thread ends after one
												// request.
												Looper.prepare();
												String urlStr = AppHelper.HTTPRUL
														+ "api/app/updateChartDown";

												List<NameValuePair> params = new ArrayList<NameValuePair>();
												// Parameters are sent in form order, with the device
												// id under the name "productId".
												params.add(new BasicNameValuePair(
														"productId",
														equipId));
												params.add(new BasicNameValuePair(
														"startDateStr",
														startDate));
												params.add(new BasicNameValuePair(
														"temp1",
														temp1));
												params.add(new BasicNameValuePair(
														"key2",
														key2));
												params.add(new BasicNameValuePair(
														"temp2",
														temp2));
												params.add(new BasicNameValuePair(
														"key3",
														key3));
												params.add(new BasicNameValuePair(
														"temp3",
														temp3));
												params.add(new BasicNameValuePair(
														"key4",
														key4));
												params.add(new BasicNameValuePair(
														"temp4",
														temp4));
												params.add(new BasicNameValuePair(
														"key5",
														key5));
												params.add(new BasicNameValuePair(
														"temp5",
														temp5));
												params.add(new BasicNameValuePair(
														"key6",
														key6));
												params.add(new BasicNameValuePair(
														"temp6",
														temp6));
												params.add(new BasicNameValuePair(
														"key7",
														key7));
												params.add(new BasicNameValuePair(
														"temp7",
														temp7));
												params.add(new BasicNameValuePair(
														"key8",
														key8));
												params.add(new BasicNameValuePair(
														"temp8",
														temp8));
												params.add(new BasicNameValuePair(
														"isopen",
														isopen));
												WebHelperResponse respone = WebHepler
														.postSSLData(urlStr,
																params);
												// Every outcome here reaches the user through
												// MON_ERROR, which also dismisses the progress
												// dialog.
												if (respone.IsOk) {
													String msg = respone.ResponseText;
													try {
														JSONObject jsonObject = new JSONObject(msg);
														String success = jsonObject.getString("code");
														// On code "0" the success toast is queued and the
														// screen closes; any other code only shows a failure
														// toast and keeps the form open for another try.
														if ("0".equals(success)) {
															mHandler.obtainMessage(MON_ERROR, "更新成功！").sendToTarget();
															// Called from this background thread, it removes the
															// activity from MainApplication's list and finishes
															// it.
															backBtn(null);//返回上级页面
														}else{
															mHandler.obtainMessage(MON_ERROR, "更新失败！").sendToTarget();
														}
													} catch (Exception e) {
														e.printStackTrace();
														mHandler.obtainMessage(MON_ERROR,"获取socket信息失败，请重试！").sendToTarget();
													}
												} else {
													Message m = new Message();
													m.obj = "获取socket信息失败，请重试！";
													m.what = MON_ERROR;
													mHandler.sendMessage(m);
												}
												// Ends this thread's Looper whatever the outcome of
												// the request.
												Looper.myLooper().quitSafely();
												Looper.loop();
											}
										}).start();
									} else {
										// A wrong password only shows a toast; the dialog still
										// closes and nothing is sent.
										Toast.makeText(
												ChartDownDetailActivity.this,
												"密码输入错误！", Toast.LENGTH_SHORT)
												.show();
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								// Cancel has no action beyond the dialog's own dismissal.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show(); 
		}
	}

}
