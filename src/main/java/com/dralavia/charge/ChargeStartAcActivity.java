/*
 * Shows the live state of one AC charging session, identified by stake, gun and trade numbers from
 * the launching Intent. Two background threads feed a main-thread Handler: one posts MON_RUNNING
 * every 200 ms to animate the progress circle, and the other calls obtainRechgInfo every 10 s,
 * whose HTTP reply posts MON_DATA (meter readings) or MON_PAY (session ended). The shared flags
 * isPolling and isStart end the two loops; the back key, backBtn, onDestroy and MON_PAY all clear
 * them. stopChg asks the server to stop charging and routes its result to MON_PAY or MON_ERROR, so
 * a stop and a finished poll lead to the same end page.
 */
package com.dralavia.charge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.seekcircle2.SeekCircle;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dralavia.utils.StringUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ChargeStartAcActivity
 * @Description: 交流充电状态页面
 *
 */
public class ChargeStartAcActivity extends BaseActivity {
	/**
	 * Message codes for mHandler: animation tick, meter data, ended session with its data, and
	 * error text.
	 */
	private static final int MON_RUNNING = 0;
	private static final int MON_DATA = 1;
	private static final int MON_PAY = 2;
	private static final int MON_ERROR = 3;
	
	/**
	 * Created in stopChg's onStart and dismissed by MON_PAY or MON_ERROR; it stays null until the
	 * first stop request.
	 */
	private CustomProgressDialog dialog = null;//进度条对话框
	/**
	 * Read from the Intent extras; all three are sent with both the monitor and stop requests.
	 */
	private String stakeno, gunno, tradeno;
	private TextView txt_amt, txt_kwh, txt_time, txt_voltage, txt_current, txt_status;
	private SeekCircle seekCircle;
	/**
	 * Circle position, written by the tick thread and read on the main thread; it counts 0 to 100
	 * and then wraps to 0, so one sweep is 101 ticks of 200 ms, about 20 s.
	 */
	private int time = 0;
	/**
	 * isPolling controls the 10 s server loop and isStart the animation loop; each loop checks its
	 * flag only at the top of a pass.
	 */
	private boolean isPolling = true;
	private boolean isStart = true;
	private LinearLayout chg_stop ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_start_ac);
		pageName = "ChargeStartAcActivity";
		
		//获取充电桩编号
		stakeno = this.getIntent().getStringExtra("stakeno");
		gunno = this.getIntent().getStringExtra("gunno");
		tradeno = this.getIntent().getStringExtra("tradeno");
		
		TextView stake_no = (TextView)findViewById(R.id.txt_stake_no);
		stake_no.setText("当前充电桩编号"+stakeno);
		
		txt_amt = (TextView)findViewById(R.id.txt_start_amt);
		txt_kwh = (TextView)findViewById(R.id.txt_start_kwh);
		txt_time = (TextView)findViewById(R.id.txt_start_time);
		txt_voltage = (TextView)findViewById(R.id.txt_start_voltage);
		txt_current = (TextView)findViewById(R.id.txt_start_current);
		txt_status = (TextView)findViewById(R.id.txt_status_chg);
		chg_stop = (LinearLayout)findViewById(R.id.ll_chg_stop);
		
		seekCircle = (SeekCircle)findViewById(R.id.seekCircle);
		seekCircle.mColor2 = Color.parseColor("#2f4f2f");
		
		// Each pass posts a message instead of touching the view, so updateProgress runs on the
		// Handler's thread, then sleeps and advances time.
		Thread readtd = new Thread() {
			@Override
			public void run() {
				while (isStart) {
					mHandler.obtainMessage(MON_RUNNING, "").sendToTarget();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					time = time + 1;
					if (time > 100) {
						time = 0;
					}
				}
			}
		};
		readtd.start();
		
		// If stakeno is empty the thread returns at once, so no monitor request is made and the
		// readings keep their layout defaults; otherwise the first request goes out immediately.
		Thread chgtd = new Thread() {
			@Override
			public void run() {
				if (StringUtils.isEmpty(stakeno)) {
					return;
				}
				while (isPolling) {
					obtainRechgInfo();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}
			}
		};
		chgtd.start();

	}
	
	/**
	 * Bound to the thread that constructs the activity, so every view change below happens there
	 * and not on the worker threads.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_RUNNING:
				seekCircle.updateProgress(time);
				break;
			case MON_DATA:
				// For each reading, an empty value shows a zero string and any other value is
				// parsed and formatted, e.g. vol "220.36" shows "220.4" and cur "16.5" shows
				// "16.50". A missing key throws and the catch below skips all remaining fields.
				if(msg.obj!=null){
			        	JSONObject data;
		        	try {
			        		data = (JSONObject)msg.obj;
			        		DecimalFormat df = new DecimalFormat("0.00");
			        		if(StringUtils.isEmpty(data.getString("vol"))){
			        			txt_voltage.setText("0.0");
			        		}else{
				        		DecimalFormat dfkwh = new  DecimalFormat("0.0");
				        		txt_voltage.setText(dfkwh.format(Double.parseDouble(data.getString("vol"))));
			        		} 
			        		if(StringUtils.isEmpty(data.getString("cur"))){
			        			txt_current.setText("0.00");
			        		}else{
				        		txt_current.setText(df.format(Double.parseDouble(data.getString("cur"))));
			        		}
			        		if(StringUtils.isEmpty(data.getString("power"))){
			        			txt_kwh.setText("0.00"); 
			        		}else{
				        		txt_kwh.setText(df.format(Double.parseDouble(data.getString("power"))));
			        		}
			        		if(StringUtils.isEmpty(data.getString("amt"))){
			        			txt_amt.setText("0.00");
			        		}else{
				        		txt_amt.setText(df.format(Double.parseDouble(data.getString("amt"))));
			        		}
			        		
			        		// An empty time or "-1" shows "--"; any other value is shown as
			        		// received, without formatting.
			        		if(StringUtils.isEmpty(data.getString("time"))
			        				||"-1".equals(data.getString("time"))){
			        			txt_time.setText("--");
			        		}else{
				        		txt_time.setText(data.getString("time"));
			        		}
			        		// Only ws "3" enables the stop button with green text; "1", "2" and
			        		// any other value disable it and use orange text.
			        		if("1".equals(data.getString("ws"))){
		        				txt_status.setText("桩故障");
		        				txt_status.setTextColor(Color.parseColor("#FE9844"));
		        				
				        		chg_stop.setClickable(false);
				        		chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
			        		}else if("2".equals(data.getString("ws"))){
		        				txt_status.setText("桩待机");
		        				txt_status.setTextColor(Color.parseColor("#FE9844"));
		        				
		        				chg_stop.setClickable(false);
		        				chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
		        				
			        		}else if("3".equals(data.getString("ws"))){
			        			txt_status.setText("状态正常");
			        			txt_status.setTextColor(Color.parseColor("#016034"));
								
				        		chg_stop.setClickable(true);
				        		chg_stop.setBackgroundResource(R.drawable.chg_start_btn);
			        		}else{
			        			txt_status.setText("桩离线");
			        			txt_status.setTextColor(Color.parseColor("#FE9844"));
				        		
				        		chg_stop.setClickable(false);
				        		chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
			        			
			        		}
			        		
			        	} catch (Exception e) {
			        		Log.e("evcg",e.getMessage());
			        		e.printStackTrace();
			        	}
			        }
				break;
			// Clears both flags so the loops end after their current pass. Navigation needs
			// non-null data and a page that is not finishing; backBtn calls finish, so a second
			// MON_PAY from a poll or stop reply opens no second end page.
			case MON_PAY:
				//关闭进度条对话框
				if(dialog!=null){
					dialog.dismiss();
				}
	    		//结束属性
	    		isPolling = false;
	    		isStart = false;
			if(msg.obj!=null && !isFinishing()){
				//充电结束跳转结束页面
			  	Intent intent = new Intent(ChargeStartAcActivity.this, ChargeEndActivity.class);
		        // The end page receives the session data as a JSON string extra.
		        intent.putExtra("data", ((JSONObject)msg.obj).toString());
		        startActivity(intent);
		 		backBtn(null);
			} 
				break;
			// Shows either the server's refusal message or the HTTP failure text from stopChg.
			case MON_ERROR:
				//关闭进度条对话框
				if(dialog!=null){
					dialog.dismiss();
				}
				if(msg.obj!=null){
					UIHelper.ToastMessage(ChargeStartAcActivity.this, msg.obj.toString());
				}
				break;
			}
		}
	};

	/**
	 * 轮询获得充电信息
	 */
	public void obtainRechgInfo() {
		NetParams params = new NetParams();
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("gunno", gunno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		// The server reports "success" as the string "true". Type "01" means the session is over
		// and goes to MON_PAY, type "02" means it is running and goes to MON_DATA; other types,
		// unsuccessful replies and parse errors change nothing on screen.
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/trade2/monitorac",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							if ("true".equals(jsonObject.getString("success"))) {
								JSONObject data = jsonObject.getJSONObject("data");
								if ("01".equals(jsonObject.getString("type"))) {
									mHandler.obtainMessage(MON_PAY, data).sendToTarget();
								} else if ("02".equals(jsonObject.getString("type"))) {
									mHandler.obtainMessage(MON_DATA, data).sendToTarget();
								}
							}
						} catch (Exception e) {
							Log.e("evcg",e.getMessage());
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failures are only logged; the poll loop tries again on its next pass.
						Log.e("evcg",msg);
					}
				});
	}
	
	/**
	 * 
	 * @Description 发送停止充电请求
	 *@param view
	 *void
	 */
    public void stopChg(View view){
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("gunno", gunno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		// Sends the same three identifiers as the monitor request; the reply's data is handled
		// like an ended session.
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/trade2/stopchg",
				params, new RequestCallBack<String>() {
		
					@Override
					public void onStart() {
						//弹出进度条对话框
				    	dialog = CustomProgressDialog.createDialog(ChargeStartAcActivity.this);
				    	dialog.setMessage("正在停止充电……");
				    	dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
		
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						 String msg = responseInfo.result;
						 JSONObject jsonObject = null;
				        try {
				        	jsonObject = new JSONObject(msg);
				        	String success = jsonObject.getString("success");
				        	if("true".equals(success)){
				        		mHandler.obtainMessage(MON_PAY, jsonObject.getJSONObject("data")).sendToTarget();
				        	}else {
				        		// A refusal carries its reason in "message", which is shown as a
				        		// toast.
				        		mHandler.obtainMessage(MON_ERROR, jsonObject.getString("message")).sendToTarget();
				        	}
		
				        } catch (JSONException e) {
				        	// Also reached when "success", "data" or "message" is missing, because
				        	// getString and getJSONObject throw JSONException for absent keys.
				        	mHandler.obtainMessage(MON_ERROR, "解析交易数据出现异常，请重试！").sendToTarget();
				        	e.printStackTrace();
				        }
					}
		
					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.obtainMessage(MON_ERROR, msg).sendToTarget();
					}
		});
    }
    
    /**
     * 
     * @Description 充电帮助
     *@param view
     *void
     */
    public void doChgHelp(View view){
    	Intent intent = new Intent(ChargeStartAcActivity.this, ChargeStartHelpActivity.class);
    	intent.putExtra("stakeno", stakeno);
		startActivity(intent);
    }
	
	/**
	 * 返回键时停止轮询
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the first key-up of a back press clears the flags; default back handling still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isPolling = false;
			isStart = false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
    /**
     * Used by the back button in the layout and by MON_PAY; it removes the page from the
     * application's activity list before finishing it.
     */
    public void backBtn(View view){
		isPolling = false;
		isStart = false;
    	MainApplication.getInstance().removeActivity(this);
    	this.finish();
    }

	@Override
	protected void onDestroy() {
		// Clears the flags here as well, so both threads stop however the page is closed.
		isPolling = false;
		isStart = false;
		super.onDestroy();
	}
}
