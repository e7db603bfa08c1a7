/*
 * Shows and edits a device's M20 parameter set. On creation, a background thread posts the device
 * id from the launching intent to the monitor endpoint and passes the returned JSON object to the
 * main-thread handler, which fills nine edit fields. The submit listener copies the fields into
 * shared string fields and checks each against a fixed range. It then starts a second thread that
 * posts them to the save endpoint. Both threads report back only through mHandler messages, so
 * widget and toast work stays on the UI thread.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class DownM20Activity extends BaseActivity{

	/**
	 * Message codes for mHandler: MON_DATA carries the loaded JSONObject, and MON_ERROR carries
	 * any text to toast.
	 */
	private static final int MON_DATA = 0x00;
	private static final int MON_ERROR = 0x02;
	/**
	 * Created on each submit that passes validation and dismissed when the MON_ERROR reply
	 * arrives; it stays null until the first such submit.
	 */
	private CustomProgressDialog dialog = null;
	private TextView tv_equipid;
	private EditText tv_setearthtemp,tv_setfurnace,tv_backearthtemp,tv_backfurnace,
	                 tv_hightigger,tv_lowertigger,tv_upfurnace,tv_lowerfurnace,tv_mode;
	private Button btn_Submit;
	/**
	 * Copies of the edit fields taken on the UI thread by the submit listener, then read by the
	 * save thread.
	 */
	private String setearthtemp,setfurnace,backearthtemp,backfurnace,
	               hightigger,lowertigger,upfurnace,lowerfurnace,mode;
	/**
	 * Device id from the launching intent's "equipId" extra; it is sent as equipId when loading
	 * and as productId when saving.
	 */
	private String equipId;
	@SuppressLint("HandlerLeak") 
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MON_DATA:
					if(msg.obj!=null){
						try{
							JSONObject data = null;
							data = (JSONObject)msg.obj;
							// getString throws when a key is absent, so a missing key jumps to the
							// catch and leaves the remaining fields unchanged. The id is written
							// without the emptiness check the other values get.
							tv_equipid.setText(data.getString("id"));
							// Empty values are skipped, so the field keeps its existing text.
							if(!StringUtils.isEmpty2(data.getString("setearthtemp"))){
								tv_setearthtemp.setText(data.getString("setearthtemp"));
							}
							if(!StringUtils.isEmpty2(data.getString("setfurnace"))){
								tv_setfurnace.setText(data.getString("setfurnace"));
							}
							if(!StringUtils.isEmpty2(data.getString("backearthtemp"))){
								tv_backearthtemp.setText(data.getString("backearthtemp"));
							}
							if(!StringUtils.isEmpty2(data.getString("backfurnace"))){
								tv_backfurnace.setText(data.getString("backfurnace"));
							}
							if(!StringUtils.isEmpty2(data.getString("hightigger"))){
								tv_hightigger.setText(data.getString("hightigger"));
							}
							if(!StringUtils.isEmpty2(data.getString("lowertigger"))){
								tv_lowertigger.setText(data.getString("lowertigger"));
							}
							if(!StringUtils.isEmpty2(data.getString("upfurnace"))){
								tv_upfurnace.setText(data.getString("upfurnace"));
							}
							if(!StringUtils.isEmpty2(data.getString("lowerfurnace"))){
								tv_lowerfurnace.setText(data.getString("lowerfurnace"));
							}
							if(!StringUtils.isEmpty2(data.getString("mode"))){
								tv_mode.setText(data.getString("mode"));
							}
						}catch(Exception e){
							Log.e("evcg", e.getMessage());
						}
					}
					break;
				case MON_ERROR:
					// dialog exists only after a submit; when the initial load fails it is still
					// null.
					if(dialog!=null){
						dialog.dismiss();
					}
					if(msg.obj!=null){
						Toast.makeText(DownM20Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.down_m20);
		tv_equipid = (TextView) findViewById(R.id.tv_equipid);
		tv_setearthtemp = (EditText) findViewById(R.id.tv_setearthtemp);
		tv_setfurnace = (EditText) findViewById(R.id.tv_setfurnace);
		tv_backearthtemp = (EditText) findViewById(R.id.tv_backearthtemp);
		tv_backfurnace = (EditText) findViewById(R.id.tv_backfurnace);
		tv_hightigger = (EditText) findViewById(R.id.tv_hightigger);
		tv_lowertigger = (EditText) findViewById(R.id.tv_lowertigger);
		tv_upfurnace = (EditText) findViewById(R.id.tv_upfurnace);
		tv_lowerfurnace = (EditText) findViewById(R.id.tv_lowerfurnace);
		tv_mode = (EditText) findViewById(R.id.tv_mode);
		Intent intent = getIntent();
		equipId = intent.getStringExtra("equipId");
		btn_Submit = (Button) findViewById(R.id.btn_User_Submit);
		btn_Submit.setOnClickListener(new SubmitBtnClickListiner());
		// Opens the curve chart for the same device id.
		findViewById(R.id.tv_tempcurve).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent intent = new Intent();  
				intent.setClass(DownM20Activity.this, ChartDownCurveActivity.class);  
				intent.putExtra("equipId", equipId);
				startActivity(intent);  
			}});
		// Network access runs off the UI thread. With no device id, nothing is requested and no
		// message is sent, so the fields keep their layout text.
		Thread readtd = new Thread() {
			public void run() {
				Looper.prepare();
				if (!StringUtils.isEmpty(equipId)) {
					obtainRechgInfo();
				}
				// quitSafely is called before loop(), so loop() returns once already-due messages
				// are handled and the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		readtd.start();
	}

	/**
	 * 获取设备的M20参数
	 */
	public void obtainRechgInfo() {
		// Runs on the worker thread; results reach the UI only through mHandler.
		String urlStr = AppHelper.HTTPRUL + "api/app/monitorM20";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			JSONObject data = null;
			String msg = respone.ResponseText;
			try{
				JSONObject jsonObject = new JSONObject(msg);
				// getString coerces a numeric code to text, so a JSON code of 0 or "0" both pass
				// the success test.
				String success = jsonObject.getString("code");
		    	if("0".equals(success)) {
					data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA,data).sendToTarget();
				}else{
					// The server's msg text is toasted; if msg is missing, getString throws and
					// the catch sends the generic retry text instead.
					mHandler.obtainMessage(MON_ERROR,jsonObject.getString("msg")).sendToTarget();
				}
			}catch(Exception e){
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();			
			}
		} else {
			// A transport failure gets the same retry text as a parse failure.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key finishes through backBtn, which also removes this activity from the
		// application's activity list. The event is still passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}

	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			setearthtemp = tv_setearthtemp.getText().toString();
			setfurnace = tv_setfurnace.getText().toString();
			backearthtemp = tv_backearthtemp.getText().toString();
			backfurnace = tv_backfurnace.getText().toString();
			hightigger = tv_hightigger.getText().toString();
			lowertigger = tv_lowertigger.getText().toString();
			upfurnace = tv_upfurnace.getText().toString();
			lowerfurnace = tv_lowerfurnace.getText().toString();
			mode = tv_mode.getText().toString();
			// All nine values are checked for emptiness before any range check. Ranges are then
			// checked in field order, so only the first failing rule is toasted.
			if(StringUtils.isEmpty2(setearthtemp)||
			    StringUtils.isEmpty2(setfurnace)||
			    StringUtils.isEmpty2(backearthtemp)||
	  		    StringUtils.isEmpty2(backfurnace)||
	  		    StringUtils.isEmpty2(hightigger)||
	  		    StringUtils.isEmpty2(lowertigger)||
	  		    StringUtils.isEmpty2(upfurnace)||
	  		    StringUtils.isEmpty2(lowerfurnace)||
	  		    StringUtils.isEmpty2(mode)){
				Toast.makeText(DownM20Activity.this, "参数信息存在空值！", Toast.LENGTH_SHORT).show();
			} else if((StringUtils.toFloat(setearthtemp)<0||StringUtils.toFloat(setearthtemp)>100)){
				Toast.makeText(DownM20Activity.this, "0℃≤地温设定值≤100℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(setfurnace)<=10||StringUtils.toFloat(setfurnace)>=100){
				Toast.makeText(DownM20Activity.this, "10℃＜炉温设定值＜100℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(backearthtemp)<0.1||StringUtils.toFloat(backearthtemp)>3){
				Toast.makeText(DownM20Activity.this, "0.1℃≤地温回差≤3℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(backfurnace)<5||StringUtils.toFloat(backfurnace)>20){
				Toast.makeText(DownM20Activity.this, "5℃≤炉温回差≤20℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(hightigger)<0.2||StringUtils.toFloat(hightigger)>3){
				Toast.makeText(DownM20Activity.this, "0.2℃≤超温报警值≤3℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(lowertigger)<0.2||StringUtils.toFloat(lowertigger)>3){
				Toast.makeText(DownM20Activity.this, "0.2℃≤低温报警值≤3℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(upfurnace)<40||StringUtils.toFloat(upfurnace)>100){
				Toast.makeText(DownM20Activity.this, "40℃≤炉温上限值≤100℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(lowerfurnace)<=10||StringUtils.toFloat(lowerfurnace)>60){
				Toast.makeText(DownM20Activity.this, "10℃＜炉温下限值≤60℃", Toast.LENGTH_SHORT).show();
			} else if(StringUtils.toFloat(mode)<1||StringUtils.toFloat(mode)>3){
				Toast.makeText(DownM20Activity.this, "1≤工作模式≤3", Toast.LENGTH_SHORT).show();
			}
			else{
				// A new dialog is created on each submit; the MON_ERROR reply dismisses whichever
				// one is current.
				dialog = CustomProgressDialog.createDialog(DownM20Activity.this);
				dialog.setMessage("请稍后……");
		        dialog.show();
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						String urlStr = AppHelper.HTTPRUL + "api/app/saveDownM20";
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("productId", equipId));
						params.add(new BasicNameValuePair("setearthtemp", setearthtemp));
						params.add(new BasicNameValuePair("setfurnace", setfurnace));
						params.add(new BasicNameValuePair("backearthtemp", backearthtemp));
						params.add(new BasicNameValuePair("backfurnace", backfurnace));
						params.add(new BasicNameValuePair("hightigger", hightigger));
						params.add(new BasicNameValuePair("lowertigger", lowertigger));
						params.add(new BasicNameValuePair("upfurnace", upfurnace));
						params.add(new BasicNameValuePair("lowerfurnace", lowerfurnace));
					    params.add(new BasicNameValuePair("mode", mode));
						// Saving goes through postSSLData, while loading uses postData.
						WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
						if (respone.IsOk) {
							String msg = respone.ResponseText;
							try{
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject.getString("code");
						    	if("0".equals(success)) {
									// Success is also sent as MON_ERROR, so the handler dismisses
									// the dialog and toasts the result the same way as a failure.
									mHandler.obtainMessage(MON_ERROR, "保存成功！").sendToTarget();
								}else{
									mHandler.obtainMessage(MON_ERROR, "保存失败！").sendToTarget();
								}
							}catch(Exception e){
								e.printStackTrace();
								mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();				
							}
						} else {
							Message m = new Message();
							m.obj = "获取socket信息失败，请重试！";
							m.what = MON_ERROR;
							mHandler.sendMessage(m);
						}
						// Same quit-before-loop order as the load thread, so this thread ends
						// after posting its result.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
			}
		}
	}
}
