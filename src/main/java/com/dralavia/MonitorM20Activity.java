/*
 * Shows a live status page for one M20 device whose id arrives as the "equipId" intent extra.
 * onCreate binds the views and starts a background thread that calls obtainRechgInfo every 30
 * seconds. That method posts the id to the monitorM20 endpoint and hands either the reply's "data"
 * object or an error text to mHandler. mHandler runs on the main thread and either fills the
 * labels and status icons or shows a toast. The volatile isrun flag, cleared by backBtn and
 * onDestroy, is the only thing that ends the polling loop.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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

/**
 * 
 * api/app/monitorM20
 *
 */
public class MonitorM20Activity extends BaseActivity {
	
	/**
	 * Message.what value for a successful poll; msg.obj then carries the "data" JSONObject.
	 */
	private static final int MON_DATA = 0;
	
    /**
     * Message.what value for any failed poll; msg.obj then carries the text to toast.
     */
    private static final int MON_ERROR = 2;
    
    private TextView tv_equipid;
    
    private TextView tv_earthtemp;
    
    private TextView tv_setearthtemp;
    
    private TextView tv_furnace;
    
    private TextView tv_setfurnace;
    
    private TextView tv_backearthtemp;
    
    private TextView tv_upfurnace;
    
    private TextView tv_backfurnace;
    
    private TextView tv_lowerfurnace;
    
    private TextView tv_hightigger;
    
    private TextView tv_lowertigger;
    
    private TextView tv_voltage;
    
    private TextView tv_gprsstrength;
    
    private TextView tv_mode;
    private TextView tv_factory;
    private TextView tv_sim;
    
    private ImageView img_miststatus;
    
    private ImageView img_returnstatus;
    
    private ImageView img_tigger;
    
    private ImageView img_switchs;
    
    
    /**
     * Only dismissed in the MON_ERROR branch when it is non-null.
     */
    private CustomProgressDialog dialog = null;
	
	private String equipId;
	
	/**
	 * Written on the main thread and read by the polling thread; volatile makes the write visible
	 * to that thread's loop test.
	 */
	private volatile boolean isrun = true;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.monitor_m20);
		
		tv_equipid = (TextView) findViewById(R.id.tv_equipid);
		tv_earthtemp = (TextView) findViewById(R.id.tv_earthtemp);
		tv_setearthtemp = (TextView) findViewById(R.id.tv_setearthtemp);
		tv_furnace = (TextView) findViewById(R.id.tv_furnace);
		tv_setfurnace = (TextView) findViewById(R.id.tv_setfurnace);
		tv_backearthtemp = (TextView) findViewById(R.id.tv_backearthtemp);
		tv_upfurnace = (TextView) findViewById(R.id.tv_upfurnace);
		tv_backfurnace = (TextView) findViewById(R.id.tv_backfurnace);
		tv_lowerfurnace = (TextView) findViewById(R.id.tv_lowerfurnace);
		tv_hightigger = (TextView) findViewById(R.id.tv_hightigger);
		tv_lowertigger = (TextView) findViewById(R.id.tv_lowertigger);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_gprsstrength = (TextView) findViewById(R.id.tv_gprsstrength);
		
		tv_factory = (TextView) findViewById(R.id.tv_factory);
		tv_sim = (TextView) findViewById(R.id.tv_sim);
		
		img_miststatus = (ImageView) findViewById(R.id.img_miststatus);
		img_returnstatus = (ImageView) findViewById(R.id.img_returnstatus);
		img_tigger = (ImageView) findViewById(R.id.img_tigger);
		img_switchs = (ImageView) findViewById(R.id.img_switchs);
		// 获取传递的值
		equipId = getIntent().getStringExtra("equipId");
				
		// Runs the network calls off the main thread; results reach the UI only through mHandler
		// messages.
		Thread readtd = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// With no equipId the thread makes no request and goes straight to ending its
				// looper.
				if(!StringUtils.isEmpty(equipId)){
					// The flag is tested once per cycle, so after it is cleared the thread can
					// still sleep for up to 30 seconds before it exits. An interrupt only cuts the
					// current sleep short; the loop goes on.
					while (isrun) {
						obtainRechgInfo();
						try {
							// 30 000 ms, so a reading is fetched on entry and then twice a minute.
							// A failing server therefore yields a toast every 30 seconds.
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The looper is told to quit before loop() starts, so loop() returns at once and
				// the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		// 开启数据轮询线程
		readtd.start();
	}

	/**
	 * 获取加载数据
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// mHandler is created while the activity is constructed on the main thread, so it binds to
		// the main looper and every view update here happens on that thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MON_DATA: // 获取初始化数据
					// All getString calls below throw if a key is missing. The shared catch then
					// stops the update at that key and keeps earlier values. For example, if
					// "mode" is absent, the temperature labels are set but voltage, signal,
					// factory, SIM and the icons keep their old state.
					if (msg.obj != null) {
						try {
							JSONObject data = (JSONObject) msg.obj;
							tv_equipid.setText(data.getString("id"));
							// An empty reading leaves the label's previous text in place rather
							// than blanking it; non-empty values get a unit suffix, such as "45"
							// shown as "45 ℃".
							if (!StringUtils.isEmpty2(data.getString("earthtemp"))) {
								tv_earthtemp.setText(data.getString("earthtemp") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("setearthtemp"))) {
								tv_setearthtemp.setText(data.getString("setearthtemp") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("furnace"))) {
								tv_furnace.setText(data.getString("furnace") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("setfurnace"))) {
								tv_setfurnace.setText(data.getString("setfurnace") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("backearthtemp"))) {
								tv_backearthtemp.setText(data.getString("backearthtemp") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("upfurnace"))) {
								tv_upfurnace.setText(data.getString("upfurnace") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("backfurnace"))) {
								tv_backfurnace.setText(data.getString("backfurnace") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("lowerfurnace"))) {
								tv_lowerfurnace.setText(data.getString("lowerfurnace") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("hightigger"))) {
								tv_hightigger.setText(data.getString("hightigger") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("lowertigger"))) {
								tv_lowertigger.setText(data.getString("lowertigger") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("mode"))) {
								tv_mode.setText(data.getString("mode"));
							}
							if (!StringUtils.isEmpty2(data.getString("voltage"))) {
								tv_voltage.setText(data.getString("voltage") + " V");
							}
							if (!StringUtils.isEmpty2(data.getString("gprsstrength"))) {
								tv_gprsstrength.setText(data.getString("gprsstrength"));
							}
							
							
							if (!StringUtils.isEmpty2(data.getString("factoryName"))) {
								tv_factory.setText(data.getString("factoryName"));
							}
							
							if (!StringUtils.isEmpty2(data.getString("sim"))) {
								tv_sim.setText(data.getString("sim"));
							}
							
							
							
							// Only the exact string "1" selects the charge_staus_lx image; "0",
							// any other text, or JSON null (read back as "null") selects
							// charge_staus_cd.
							if ("1".equals(data.getString("miststatus"))) {
								img_miststatus.setImageResource(R.drawable.charge_staus_lx);
							}
							else {
								img_miststatus.setImageResource(R.drawable.charge_staus_cd);
							}
							
							if ("1".equals(data.getString("returnstatus"))) {
								img_returnstatus.setImageResource(R.drawable.charge_staus_lx);
							}
							else {
								img_returnstatus.setImageResource(R.drawable.charge_staus_cd);
							}
							
							if ("1".equals(data.getString("tigger"))) {
								img_tigger.setImageResource(R.drawable.charge_staus_lx);
							}
							else {
								img_tigger.setImageResource(R.drawable.charge_staus_cd);
							}
							
							if ("1".equals(data.getString("switchs"))) {
								img_switchs.setImageResource(R.drawable.charge_staus_lx);
							}
							else {
								img_switchs.setImageResource(R.drawable.charge_staus_cd);
							}
							
							
							
							
							
						} catch (Exception e) {
							Log.e("evcg", e.getMessage());
						}
					}
					break;
				// Fed by obtainRechgInfo for a non-"0" code, an unparsable body, or a failed
				// request.
				case MON_ERROR: // 获取socket信息失败
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj != null) {
							Toast.makeText(MonitorM20Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						}
					break;
				default:
					break;
				}
			}
		};

	/**
	 * Runs on the polling thread and blocks on WebHepler.postData; it does not touch views, it
	 * only queues one message per call.
	 */
	public void obtainRechgInfo() {
		String urlStr = AppHelper.HTTPRUL + "api/app/monitorM20";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		// A transport failure skips parsing and reports the fixed retry text.
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// Code "0" is the only success value; e.g. {"code":"0","data":{...}} sends the
				// inner object, while {"code":"1","msg":"x"} toasts "x".
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				// Covers a body that is not JSON, or one missing "code", "data" or "msg".
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
			}
		} else {
			// Same result as obtainMessage(...).sendToTarget(), built by hand.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back stops polling and finishes the activity itself, then still passes the event to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Also usable as a layout onClick handler, hence the View parameter, which is unused. It
	 * clears isrun first so the polling thread winds down.
	 */
	public void backBtn(View view) {
		isrun = false;
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	/**
	 * Clears the flag again for exits that bypass backBtn, so the thread does not keep polling
	 * after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		isrun = false;
		super.onDestroy();
	}
	
}
