/*
 * Shows a live status page for one M30 device, identified by the "equipId" intent extra. onCreate
 * starts a background thread that repeatedly calls obtainRechgInfo, one request every 30 seconds.
 * Each call posts the id to the monitorM30 endpoint and sends mHandler either the reply's "data"
 * object or an error string. mHandler, bound to the main looper, writes the temperature, water and
 * voltage readings into labels and sets five on/off icons, or toasts the error. Polling runs until
 * the volatile isrun flag is cleared by backBtn or onDestroy.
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
 * api/app/monitorM30
 *
 */
public class MonitorM30Activity extends BaseActivity {
	
	/**
	 * what code for a parsed reading; obj is the JSONObject from the reply's "data" field.
	 */
	private static final int MON_DATA = 0;
	
    /**
     * what code for any failure; obj is a String shown in a toast.
     */
    private static final int MON_ERROR = 2;
    
    private TextView tv_equipid;
    
    private TextView tv_temperature;
    
    private TextView tv_settemperature;
    
    private TextView tv_water;
    
    private TextView tv_setwater;
    
    private TextView tv_upwater;
    
    private TextView tv_backtemperature;
    
    private TextView tv_temperaturech;
    
    private TextView tv_backwater;
    
    private TextView tv_lowerwater;
    
    private TextView tv_hightigger;
    
    private TextView tv_lowertigger;
    
    private TextView tv_voltage;
    
    private TextView tv_waterch;
    
    private TextView tv_gprsstrength;
    
    private TextView tv_voltagetigger;
    
    private TextView tv_mode;
    
    private ImageView img_miststatus;
    
    private ImageView img_returnstatus;
    
    private ImageView img_heatfanstatus;
    
    private ImageView img_tigger;
    
    private ImageView img_switchs;
    
    
    /**
     * Only checked and dismissed on errors.
     */
    private CustomProgressDialog dialog = null;
	
	private String equipId;
	
	/**
	 * Shared between the main thread, which clears it, and the polling thread, which reads it
	 * before each request.
	 */
	private volatile boolean isrun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView below, or the title bar request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.monitor_m30);
		
		tv_equipid = (TextView) findViewById(R.id.tv_equipid);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_settemperature = (TextView) findViewById(R.id.tv_settemperature);
		tv_water = (TextView) findViewById(R.id.tv_water);
		tv_setwater = (TextView) findViewById(R.id.tv_setwater);
		tv_backtemperature = (TextView) findViewById(R.id.tv_backtemperature);
		tv_temperaturech = (TextView) findViewById(R.id.tv_temperaturech);
		tv_backwater = (TextView) findViewById(R.id.tv_backwater);
		tv_upwater = (TextView) findViewById(R.id.tv_upwater);
		tv_hightigger = (TextView) findViewById(R.id.tv_hightigger);
		tv_lowerwater = (TextView) findViewById(R.id.tv_lowerwater);
		tv_lowertigger = (TextView) findViewById(R.id.tv_lowertigger);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_waterch = (TextView) findViewById(R.id.tv_waterch);
		tv_gprsstrength = (TextView) findViewById(R.id.tv_gprsstrength);
		tv_voltagetigger = (TextView) findViewById(R.id.tv_voltagetigger);
		
		img_miststatus = (ImageView) findViewById(R.id.img_miststatus);
		img_returnstatus = (ImageView) findViewById(R.id.img_returnstatus);
		img_heatfanstatus = (ImageView) findViewById(R.id.img_heatfanstatus);
		img_tigger = (ImageView) findViewById(R.id.img_tigger);
		img_switchs = (ImageView) findViewById(R.id.img_switchs);
		// 获取传递的值
		equipId = getIntent().getStringExtra("equipId");
				
		// Keeps the blocking HTTP call off the main thread; the loop body is fetch, then sleep.
		Thread readtd = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// A null or empty equipId means no request is ever made and the thread ends right
				// away.
				if(!StringUtils.isEmpty(equipId)){
					// Exit can lag by up to one 30-second sleep after isrun turns false;
					// InterruptedException is only printed and does not stop the loop.
					while (isrun) {
						obtainRechgInfo();
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Quitting before loop() means loop() finds the queue already quitting and returns
				// immediately.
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
		// Runs on the main thread because this Handler is created during activity construction, so
		// all view changes below are made on that thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MON_DATA: // 获取初始化数据
					if (msg.obj != null) {
						try {
							JSONObject data = (JSONObject) msg.obj;
							// getString throws if a key is absent. The catch then abandons the
							// rest of this update, so fields after the missing key keep showing
							// the previous poll's values.
							tv_equipid.setText(data.getString("id"));
							// Empty values leave the old label text untouched; non-empty ones are
							// shown with a unit, e.g. "60" becomes "60 ℃".
							if (!StringUtils.isEmpty2(data.getString("temperature"))) {
								tv_temperature.setText(data.getString("temperature") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("settemperature"))) {
								tv_settemperature.setText(data.getString("settemperature") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("water"))) {
								tv_water.setText(data.getString("water") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("setwater"))) {
								tv_setwater.setText(data.getString("setwater") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("backtemperature"))) {
								tv_backtemperature.setText(data.getString("backtemperature") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("temperaturech"))) {
								tv_temperaturech.setText(data.getString("temperaturech") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("backwater"))) {
								tv_backwater.setText(data.getString("backwater") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("upwater"))) {
								tv_upwater.setText(data.getString("upwater") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("hightigger"))) {
								tv_hightigger.setText(data.getString("hightigger") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("lowerwater"))) {
								tv_lowerwater.setText(data.getString("lowerwater") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("lowertigger"))) {
								tv_lowertigger.setText(data.getString("lowertigger") + " ℃");
							}
							if (!StringUtils.isEmpty2(data.getString("mode"))) {
								tv_mode.setText(data.getString("mode"));
							}
							if (!StringUtils.isEmpty2(data.getString("voltage"))) {
								// Unlike the temperature fields, voltage and the values after it
								// are shown without any unit suffix.
								tv_voltage.setText(data.getString("voltage"));
							}
							if (!StringUtils.isEmpty2(data.getString("waterch"))) {
								tv_waterch.setText(data.getString("waterch") + " ℃");
							}
							
							if (!StringUtils.isEmpty2(data.getString("gprsstrength"))) {
								tv_gprsstrength.setText(data.getString("gprsstrength"));
							}
							if (!StringUtils.isEmpty2(data.getString("voltagetigger"))) {
								tv_voltagetigger.setText(data.getString("voltagetigger"));
							}
							// Exactly "1" shows charge_staus_lx; everything else, including "0",
							// other digits or JSON null, shows charge_staus_cd.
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
							
							// The heat fan icon exists only on this page; the same "1" test
							// applies.
							if ("1".equals(data.getString("heatfanstatus"))) {
								img_heatfanstatus.setImageResource(R.drawable.charge_staus_lx);
							}
							else {
								img_heatfanstatus.setImageResource(R.drawable.charge_staus_cd);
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
				// Reached for a server code other than "0", an unparsable body, or a failed
				// request.
				case MON_ERROR: // 获取socket信息失败
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj != null) {
							Toast.makeText(MonitorM30Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						}
					break;
				default:
					break;
				}
			}
		};

	/**
	 * Called from the polling thread; it blocks on WebHepler.postData and reports its outcome only
	 * by queuing exactly one message to mHandler.
	 */
	public void obtainRechgInfo() {
		String urlStr = AppHelper.HTTPRUL + "api/app/monitorM30";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		// When the request itself fails, no parsing is attempted and the fixed retry text is sent.
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// Success is the string "0" only. The reply's "msg" is toasted otherwise, e.g.
				// code "2" with msg "offline" shows "offline".
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				// Any JSON problem, such as a missing "code", "data" or "msg", falls back to the
				// same fixed retry text.
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
			}
		} else {
			// Hand-built message with the same effect as obtainMessage followed by sendToTarget.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back triggers backBtn, and the event is then still forwarded to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The View argument is ignored, so this can serve as a layout click handler. Clearing isrun
	 * first lets the polling thread stop before the activity finishes.
	 */
	public void backBtn(View view) {
		isrun = false;
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Covers exits that do not go through backBtn, so polling does not outlive the activity.
		isrun = false;
		super.onDestroy();
	}
	
}
