/*
 * Polls an M40 terminal's monitoring data every 30 seconds on a background thread and shows it on
 * the UI thread. onCreate reads the equipId extra and starts the polling thread, which calls
 * obtainRechgInfo. That method posts to the monitor endpoint and passes either the parsed data
 * object or an error text to mHandler as a MON_DATA or MON_ERROR message. mHandler fills the text
 * views and status icons. The polling loop stops only through the volatile isrun flag, which
 * backBtn and onDestroy clear.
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
 * M40终端监控
 *
 */
public class DownM40Activity extends BaseActivity {
	private static final int MON_DATA = 0;
	private static final int MON_ERROR = 2;
	private CustomProgressDialog dialog = null;
	/**
	 * The polling thread reads this flag and the UI thread writes it, hence volatile. Once it is
	 * false, the loop ends at its next check, which can be up to 30 seconds later because the
	 * sleep is not interrupted.
	 */
	private volatile boolean isrun=true;//线程
	private TextView tv_equipid,tv_temperature,tv_settemperature;
	private TextView tv_ammoniaopen,tv_ammoniaend,tv_ammoniaopen2;
	private TextView tv_temperaturech,tv_ammoniaend2,tv_voltage;
	private TextView tv_hightigger,tv_gprsstrength,tv_lowertigger;
	private TextView tv_voltagetigger,tv_mode,tv_fan1back;
	private TextView tv_fan2back,tv_fan3back;
	private ImageView img_fan1status,img_fan2status,img_fan3status;
	private ImageView img_tigger,img_switchs;
	/**
	 * The terminal id from the launching intent. It is sent with every poll, and when it is empty
	 * the polling loop never runs.
	 */
	private String equipId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.monitor_m40);

		tv_equipid = (TextView) findViewById(R.id.tv_equipid);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_settemperature = (TextView) findViewById(R.id.tv_settemperature);
		tv_ammoniaopen = (TextView) findViewById(R.id.tv_ammoniaopen);
		tv_ammoniaend  = (TextView) findViewById(R.id.tv_ammoniaend);
		tv_ammoniaopen2 = (TextView) findViewById(R.id.tv_ammoniaopen2);
		tv_temperaturech = (TextView) findViewById(R.id.tv_temperaturech);
		tv_ammoniaend2 = (TextView) findViewById(R.id.tv_ammoniaend2);
		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_hightigger = (TextView) findViewById(R.id.tv_hightigger);
		tv_gprsstrength = (TextView) findViewById(R.id.tv_gprsstrength);
		tv_lowertigger = (TextView) findViewById(R.id.tv_lowertigger);
		tv_voltagetigger = (TextView) findViewById(R.id.tv_voltagetigger);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_fan1back = (TextView) findViewById(R.id.tv_fan1back);
		tv_fan2back = (TextView) findViewById(R.id.tv_fan2back);
		tv_fan3back = (TextView) findViewById(R.id.tv_fan3back);
		img_fan1status = (ImageView) findViewById(R.id.img_fan1status);
		img_fan2status = (ImageView) findViewById(R.id.img_fan2status);
		img_fan3status = (ImageView) findViewById(R.id.img_fan3status);
		img_tigger = (ImageView) findViewById(R.id.img_tigger);
		img_switchs = (ImageView) findViewById(R.id.img_switchs);
		
		equipId=getIntent().getStringExtra("equipId");
		
		// 每30秒轮询一次监控数据
		Thread readtd = new Thread() {
			// The first request goes out as soon as the thread starts, then one every 30000 ms.
			// The blocking network call runs here, off the UI thread, and its results reach the
			// views only through mHandler.
			public void run() {
				Looper.prepare();
				
				if (!StringUtils.isEmpty(equipId)) {
					while (isrun) {
						obtainRechgInfo();

						// An interrupt is only logged; the loop keeps going while isrun stays
						// true.
						try {
							Thread.sleep(30000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		readtd.start();
	}

	/**
	 * This handler is created during construction on the main thread, so the no-argument
	 * constructor binds it to the main Looper. handleMessage therefore runs where views may be
	 * changed, even though the polling thread sends the messages.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					try {
						// getString throws when a key is absent, so one missing key skips every
						// update after it, and the catch below only logs it. A field whose value
						// StringUtils.isEmpty2 flags keeps its text from the previous poll.
						JSONObject data = (JSONObject) msg.obj;
						//设置参数
						tv_equipid.setText(data.getString("id"));
						if(!(StringUtils.isEmpty2(data.getString("temperature"))))
						   tv_temperature.setText(data.getString("temperature") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("settemperature"))))
						   tv_settemperature.setText(data.getString("settemperature") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("ammoniaopen"))))
						   tv_ammoniaopen.setText(data.getString("ammoniaopen") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("ammoniaend"))))
						   tv_ammoniaend.setText(data.getString("ammoniaend") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("ammoniaopen"))))
						   tv_ammoniaopen2.setText(data.getString("ammoniaopen") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("temperaturech"))))
						   tv_temperaturech.setText(data.getString("temperaturech") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("ammoniaend"))))
						   tv_ammoniaend2.setText(data.getString("ammoniaend") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("voltage"))))
						   tv_voltage.setText(data.getString("voltage") + " V");
						if(!(StringUtils.isEmpty2(data.getString("hightigger"))))
						   tv_hightigger.setText(data.getString("hightigger") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("gprsstrength"))))
						   tv_gprsstrength.setText(data.getString("gprsstrength"));
						if(!(StringUtils.isEmpty2(data.getString("lowertigger"))))
						   tv_lowertigger.setText(data.getString("lowertigger") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("voltagetigger"))))
						   tv_voltagetigger.setText(data.getString("voltagetigger"));
						if(!(StringUtils.isEmpty2(data.getString("mode"))))
						   tv_mode.setText(data.getString("mode"));
						if(!(StringUtils.isEmpty2(data.getString("fan1back"))))
						   tv_fan1back.setText(data.getString("fan1back") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("fan2back"))))
						   tv_fan2back.setText(data.getString("fan2back") + " ℃");
						if(!(StringUtils.isEmpty2(data.getString("fan3back"))))
						   tv_fan3back.setText(data.getString("fan3back") + " ℃");
					
						// Each status flag picks an icon: exactly "1" shows charge_staus_lx, and
						// any other value, for example "0", shows charge_staus_cd.
						if("1".equals(data.getString("fan1status"))){
							img_fan1status.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_fan1status.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("fan2status"))){
							img_fan2status.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_fan2status.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("fan3status"))){
							img_fan3status.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_fan3status.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("tigger"))){
							img_tigger.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_tigger.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("switchs"))){
							img_switchs.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_switchs.setImageResource(R.drawable.charge_staus_cd);
						}
					} catch (Exception e) {
						Log.e("evcg",e.getMessage());
					}
				}
				break;
			case MON_ERROR:
				// The progress dialog is dismissed if one is set. The toast then shows the text
				// from obtainRechgInfo, which is either the server's msg field or the fixed
				// failure text.
				if (dialog != null) {
					dialog.dismiss();
				}

				if (msg.obj != null)
					Toast.makeText(DownM40Activity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	/**
	 * Runs on the polling thread and POSTs equipId to the monitor endpoint. It never touches views
	 * itself and reports its outcome to mHandler as a message.
	 */
	public void obtainRechgInfo() {

		String urlStr = AppHelper.HTTPRUL + "api/app/monitorM40";

		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("equipId", equipId));
		 WebHelperResponse respone = WebHepler.postData(urlStr, params);

		if (respone.IsOk) {
			String msg = respone.ResponseText;

			try {
				JSONObject jsonObject = new JSONObject(msg);

				// A code of "0" means success, with the monitoring values in data. Any other code
				// forwards the server's msg text as an error.
				String success = jsonObject.getString("code");
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR,
							jsonObject.getString("msg")).sendToTarget();
				}

			} catch (Exception e) {
				// Malformed JSON, or a missing code, data or msg key, ends up here and is reported
				// with the same text as a failed request.
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！")
						.sendToTarget();

			}
		} else {
			// A failed HTTP exchange builds the message by hand, with the same effect as
			// obtainMessage with MON_ERROR.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}
	
	
	@Override  
    public boolean onKeyUp(int keyCode,KeyEvent event){  
        // The back key goes through backBtn so polling stops before the activity finishes; super
        // still handles the event afterward.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            backBtn(null);  
        }  
        return super.onKeyUp(keyCode,event);  
    }  
  
    public void backBtn(View v){  
    	isrun = false;
    	MainApplication.getInstance().removeActivity(this);
        finish();         
    }
    
    @Override
	protected void onDestroy() {
		// Covers exits that bypass backBtn, such as the system destroying the activity.
		isrun = false;
		super.onDestroy();
	}

}
