/*
 * Shows a live charging session for one stake number and trade number. A background thread calls
 * obtainRechgInfo every 10 seconds while isPolling is true. Each POST response is routed by its
 * "type" field to mHandler, which updates the views on the UI thread. Type "02" refreshes readings
 * and status, while "01" and "03" stop polling and open an end or quit screen. stopChg sends a
 * stop request whose result comes back through MON_PAY or MON_ERROR, and every exit path clears
 * isPolling so the loop stops at its next check.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.WaterWaveView;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeMonitorActivity extends BaseActivity {

	/**
	 * Message codes for mHandler: MON_DATA, MON_PAY and MON_QUIT carry the "data" JSON object of a
	 * response, and MON_ERROR carries a text to toast.
	 */
	private static final int MON_DATA = 0;
	private static final int MON_PAY = 1;
	private static final int MON_QUIT = 2;
	private static final int MON_ERROR = 3;

	private CustomProgressDialog dialog = null;// 提示对话框
	private TextView tv_eqpt_no,tv_voltage, tv_current, tv_elec, tv_amt, tv_flowno;
	private LinearLayout stopChg;
	private WaterWaveView mWaterWaveView;
	private TextView chg_status;// 充电状态
	
	private ImageView img_gzzt;
	private String stakeno, tradeno;
	/**
	 * Volatile because the UI thread clears it while the polling thread reads it as its loop
	 * condition.
	 */
	private volatile boolean isPolling = true;
	/**
	 * Set once the stake first reports work state "3" and never cleared, so the working-view setup
	 * runs once and later plug-state replies no longer overwrite the status label.
	 */
	private boolean isRunning = false;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					try {
						JSONObject data = (JSONObject) msg.obj;
				        // Each reading is shown with two decimals, e.g. "220.456" becomes
				        // "220.46". An empty value shows "0.00". A missing key makes getString
				        // throw, which skips every later field in this reply.
				        DecimalFormat df = new DecimalFormat( "0.00");
						if (StringUtils.isEmpty(data.getString("vol"))) {
							tv_voltage.setText("0.00");
						} else {
							tv_voltage.setText(df.format(Double.parseDouble(data.getString("vol"))));
						}
						if (StringUtils.isEmpty(data.getString("cur"))) {
							tv_current.setText("0.00");
						} else {
							tv_current.setText(df.format(Double.parseDouble(data.getString("cur"))));
						}
						if (StringUtils.isEmpty(data.getString("power"))) {
							tv_elec.setText("0.00度");
						} else {
							tv_elec.setText(df.format(Double.parseDouble(data.getString("power"))) + "度");
						}
						if (StringUtils.isEmpty(data.getString("amt"))) {
							tv_amt.setText("0.00元");
						} else {
							tv_amt.setText(df.format(Double.parseDouble(data.getString("amt"))) + "元");
						}
						
						// 获取枪连接状态			
						if (!isRunning&&!StringUtils.isEmpty(data.getString("conn"))){
							String conn = data.getString("conn");
							if ("1".equals(conn)){
								chg_status.setBackgroundResource(R.drawable.charge_monitor_connect);
								chg_status.setText("已插枪");
							}else{
								chg_status.setBackgroundResource(R.drawable.charge_monitor_disconnect);
								chg_status.setText("未插枪");
							}
						}
						
						// 获取电桩工作状态
						if ("0".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.drawable.icon_stake_offline);
						} else if ("1".equals(data.getString("ws"))) {							
							img_gzzt.setImageResource(R.drawable.icon_stake_error);
						} else if ("2".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.drawable.icon_stake_ready);
						} else if ("3".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.drawable.icon_stake_work);	
							// Switches the screen to its charging look only on the first work
							// report, raising the wave from 0.4 to 0.3 level as set and showing
							// the stop button.
							if (!isRunning){
								mWaterWaveView.setmWaterLevel(0.3f);
								mWaterWaveView.startWave();
								stopChg.setVisibility(View.VISIBLE);
								ImageView imageView=(ImageView) findViewById(R.id.roundProgressBar1);
								imageView.setImageResource(R.drawable.icon_charge_work);	
								chg_status.setBackgroundResource(R.drawable.charge_monitor_work);
								chg_status.setText("充电");
								isRunning = true;
							}
						}
					} catch (Exception e) {
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_PAY:
				// Closes the progress dialog opened by stopChg, if a stop request led here.
				if (dialog != null)
					dialog.dismiss();
				// Polling stops before navigating so no further replies reach this activity.
				isPolling = false;
				if (msg.obj != null) {
					Intent intent = new Intent();
					intent.setClass(ChargeMonitorActivity.this,
							ChargeEndActivity.class);
					// The whole data object is passed on as a JSON string under "data".
					intent.putExtra("data", ((JSONObject) msg.obj).toString());
					startActivity(intent);
					// Finishes this screen so the back key does not return to a closed session.
					backBtn(null);
				}
				break;
			case MON_QUIT:
				if (dialog != null)
					dialog.dismiss();
				// Polling is cleared even if building the quit screen fails below, so a reply
				// missing a key ends polling without navigating.
				isPolling = false;
				if (msg.obj != null) {
					try {
						Intent intent = new Intent();
						intent.setClass(ChargeMonitorActivity.this,
								ChargeQuitActivity.class);
						JSONObject jo = (JSONObject) msg.obj;
						Bundle bundle = new Bundle();
						// Any of these four keys missing throws JSONException and skips
						// startActivity.
						bundle.putString("tradeno", jo.getString("tradeno"));
						bundle.putString("stakeno", jo.getString("stakeno"));
						bundle.putString("addr", jo.getString("addr"));
						bundle.putString("time", jo.getString("time"));
						intent.putExtra("data", bundle);
						startActivity(intent);
						backBtn(null);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("evcg", e.getMessage());
					}

				}
				break;
			case MON_ERROR:
				if (dialog != null)
					dialog.dismiss();
				if (msg.obj != null) {
					UIHelper.ToastMessage(ChargeMonitorActivity.this,
							msg.obj.toString());
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_monitor);
		pageName = "ChargeMonitorActivity";
		
		// Both values come from the launching intent and are sent with every monitor and stop
		// request.
		stakeno = getIntent().getStringExtra("stakeno");
		tradeno = getIntent().getStringExtra("tradeno");
			
		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_current = (TextView) findViewById(R.id.tv_current);
		tv_elec = (TextView) findViewById(R.id.tv_elec);
		tv_amt = (TextView) findViewById(R.id.tv_amt);
		tv_flowno = (TextView) findViewById(R.id.tv_flowno);
		tv_flowno.setText(tradeno);
		tv_eqpt_no = (TextView) findViewById(R.id.tv_eqpt_no);
		tv_eqpt_no.setText(stakeno);
		img_gzzt = (ImageView) findViewById(R.id.tv_gzzt);
	
		stopChg = (LinearLayout) findViewById(R.id.ll_stop_chg);
		chg_status = (TextView)findViewById(R.id.chg_monitor_status);
		mWaterWaveView = (WaterWaveView) findViewById(R.id.wave_view);
		mWaterWaveView.setmWaterLevel(0.4f);
		// 读取电桩模块
		Thread readtd = new Thread() {
			@Override
			public void run() {
				if (StringUtils.isEmpty(stakeno))				   
					return;
				while (isPolling) {				
					obtainRechgInfo();
					try {
						// Ten-second interval between polls; an interrupt is only printed and the
						// loop goes on.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		readtd.start();		
	}
	
	public void obtainRechgInfo() {
		// 设置请求参数
		NetParams params = new NetParams();
		params.addBodyParameter("stakeno", stakeno); // 电桩编号
		params.addBodyParameter("tradeno", tradeno); // 流水号

		// 获取HttpUtils
		HttpUtils http = new HttpUtils();// 获取HttpUtils
		// Uses the shared cookie store so requests carry the existing session.
		http.configCookieStore(HttpCookieStore.cookieStore);// session丢失处理
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/monitor",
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
							// 将String数据转换成JSONObject对象
							JSONObject jsonObject = new JSONObject(msg);
							// 获取其中的success值
							String success = jsonObject.getString("success");
							// Replies without success "true", or with a type other than "01", "02"
							// or "03", are dropped silently; the next poll tries again.
							if ("true".equals(success)) {
								// 如果返回true，则请求数据成功
								JSONObject data = jsonObject
										.getJSONObject("data");

								String type = jsonObject.getString("type");
								// "01" means payment data and goes to the end screen, "02" is a
								// live reading, and "03" goes to the quit screen.
								if ("01".equals(type)) {
									mHandler.obtainMessage(MON_PAY, data)
											.sendToTarget();
								} else if ("02".equals(type)) {
									mHandler.obtainMessage(MON_DATA, data)
											.sendToTarget();
								} else if ("03".equals(type)) {
									mHandler.obtainMessage(MON_QUIT, data)
											.sendToTarget();
								}
							}
						} catch (Exception e) {
							Log.e("evcg", e.getMessage());
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}

				});

	}

	/**
	 * Asks the server to stop charging for this trade. The View argument is not used.
	 */
	public void stopChg(View view) {
		// 设置请求参数
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno); // 流水号
		params.addBodyParameter("stakeno", stakeno); // 电桩编号

		// 获取HttpUtils
		HttpUtils http = new HttpUtils();// 获取HttpUtils
		http.configCookieStore(HttpCookieStore.cookieStore);// session丢失处理
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/stopchg",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// 显示进度对话框
						dialog = CustomProgressDialog.createDialog(ChargeMonitorActivity.this);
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
						try {
							// 将String数据转换成JSONObject对象
							JSONObject jsonObject = new JSONObject(msg);
							// 获取其中的success值
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								// 如果返回true，则请求数据成功
								JSONObject data = jsonObject
										.getJSONObject("data");
								// A successful stop reuses the same path as a "01" poll reply,
								// opening the end screen with the returned data.
								mHandler.obtainMessage(MON_PAY, data)
										.sendToTarget();
							} else {
								// 如果数据获取失败，提示用户错误信息msg
								mHandler.obtainMessage(MON_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							// Only JSON parse errors are reported here; other exceptions pass out
							// of this callback.
							mHandler.obtainMessage(MON_ERROR, "解析交易数据出现异常，请重试！")
									.sendToTarget();
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Transport failures pass the library's message text to the toast.
						mHandler.obtainMessage(MON_ERROR, msg).sendToTarget();
					}

				});

	}

	/**
	 * Called with null from mHandler. It stops polling and removes this activity from the
	 * application's list before finishing.
	 */
	public void backBtn(View view) {
		isPolling = false;
		MainApplication.getInstance().removeActivity(this);
		finish();
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key also stops polling and still passes the event on to the superclass.
			isPolling = false;
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clears polling here too, so the thread ends however the activity is destroyed.
		isPolling = false;
		MainApplication.getInstance().removeActivity(this);
		finish();
		super.onDestroy();
	}

}
