/*
 * Shows live readings for one DC charging trade and lets the user stop it. A background thread
 * started in onCreate calls obtainRechgInfo every 10 seconds while isPolling is true. Replies
 * reach mHandler as messages: type "02" data refreshes the readings, and type "01" data means the
 * trade is over and opens ChargeEndActivity. stopChg reuses the same handler, with MON_PAY leading
 * to the end screen and MON_ERROR to a toast. isPolling is shared by both threads and is cleared
 * on MON_PAY, the back key, backBtn and onDestroy.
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
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.seekcircle2.SeekCircle;
import com.dralavia.utils.NetParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dralavia.utils.StringUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStartDcActivity extends BaseActivity {
	
	private SeekCircle seekCircle;
	/**
	 * Created in stopChg's onStart and null until a stop request begins, which is why the handler
	 * checks it before dismissing.
	 */
	private CustomProgressDialog dialog = null;
	private String stakeno;
	private String gunno;
	private String tradeno;
	private int time = 0;
	private TextView txt_amt;
	private TextView txt_kwh;
	private TextView txt_time;
	private TextView txt_rtime;
	private TextView txt_voltage;
	private TextView txt_current;
	private TextView txt_status;
	private TextView txt_soc;
	private LinearLayout chg_stop;
	/**
	 * Written on the main thread and read by the polling thread, hence volatile; once false, the
	 * loop ends at its next check after the current sleep.
	 */
	private volatile boolean isPolling = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_start_dc);
		pageName = "ChargeStartDcActivity";

		// All three values go as body parameters on every monitor and stop request.
		stakeno = getIntent().getStringExtra("stakeno");
		gunno = getIntent().getStringExtra("gunno");
		tradeno = getIntent().getStringExtra("tradeno");

		TextView stake_no = (TextView) findViewById(R.id.txt_stake_no);
		stake_no.setText("当前充电桩编号" + stakeno);
		
		txt_amt = (TextView) findViewById(R.id.txt_start_amt);
		txt_kwh = (TextView) findViewById(R.id.txt_start_kwh);
		txt_time = (TextView) findViewById(R.id.txt_start_time);
		txt_rtime = (TextView) findViewById(R.id.txt_rest_time);
		txt_voltage = (TextView) findViewById(R.id.txt_start_voltage);
		txt_current = (TextView) findViewById(R.id.txt_start_current);
		txt_status = (TextView) findViewById(R.id.txt_status_chg);
		txt_soc = (TextView) findViewById(R.id.txt_stake_soc);
		chg_stop = (LinearLayout) findViewById(R.id.ll_chg_stop);
		
		seekCircle = (SeekCircle) findViewById(R.id.seekCircle);
		// The ring stays at zero until the first MON_DATA message brings a state of charge.
		seekCircle.updateProgress(0);
		
		// Polls off the main thread so the sleep never blocks the UI; each pass fires one
		// asynchronous request and then waits 10 seconds without waiting for the reply.
		Thread chgtd = new Thread() {
			public void run() {
				// With no stake number the thread exits at once and the readings never update.
				if (!StringUtils.isEmpty(stakeno)) {
					while (isPolling) {
						obtainRechgInfo();
						try {
							Thread.sleep(10 * 1000);
						} catch (InterruptedException e) {
							// An interrupt only cuts the current wait short; the loop goes on
							// while isPolling is true.
							e.printStackTrace();
						}
					}
				}
			};
		};
			
		chgtd.start();

	}

	private static final int MON_DATA = 1;
	private static final int MON_PAY = 2;
	private static final int MON_ERROR = 3;
	/**
	 * Bound to the looper of the thread that constructs the activity, so every case runs on the
	 * main thread and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					try {
						JSONObject data = (JSONObject) msg.obj;

						// Two decimals, e.g. current "12.3" shows as "12.30"; voltage uses one, so
						// "380.27" shows as "380.3".
						DecimalFormat df = new DecimalFormat("0.00");
						// Each getString throws JSONException when its key is missing, which skips
						// every later update in this pass; an empty value shows a zero placeholder
						// instead.
						if(StringUtils.isEmpty(data.getString("vol"))) {
							txt_voltage.setText("0.0");
						} else {
							DecimalFormat df1 = new DecimalFormat("0.0");
							txt_voltage.setText(df1.format(Double.parseDouble(data.getString("vol"))));
						}
						if(StringUtils.isEmpty(data.getString("cur"))) {
							txt_current.setText("0.00");
						} else {
							txt_current.setText(df.format(Double.parseDouble(data.getString("cur"))));
						}
						if(StringUtils.isEmpty(data.getString("power"))) {
							txt_kwh.setText("0.00");
						} else {
							txt_kwh.setText(df.format(Double.parseDouble(data.getString("power"))));
						}
						if(StringUtils.isEmpty(data.getString("amt"))) {
							txt_amt.setText("0.00");
						} else {
							txt_amt.setText(df.format(Double.parseDouble(data.getString("amt"))));
						}
						// A time of "-1" is treated like an empty one and shown as "--".
						if(StringUtils.isEmpty(data.getString("time")) || "-1".equals(data.getString("time"))) {
							txt_time.setText("--");
						} else {
							txt_time.setText(data.getString("time"));
						}
						if(StringUtils.isEmpty(data.getString("rtime"))) {
							txt_rtime.setText("--");
						} else {
							txt_rtime.setText(data.getString("rtime"));
						}
						if(StringUtils.isEmpty(data.getString("soc"))) {
							txt_soc.setText("0");
							seekCircle.updateProgress(0);
						} else {
							txt_soc.setText(data.getString("soc"));
							// soc must be a whole-number string: "85" sets the ring to 85, while
							// "85.5" throws NumberFormatException and leaves the status below
							// unchanged.
							seekCircle.updateProgress(Integer.parseInt(data.getString("soc")));
						}
						// Only ws "3" makes the stop button clickable with the active background;
						// "1", "2" and any other value, shown as offline, disable it.
						if("1".equals(data.getString("ws"))) {
							txt_status.setText("桩故障");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
						} else if("2".equals(data.getString("ws"))) {
							txt_status.setText("桩待机");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
						} else if("3".equals(data.getString("ws"))) {
							txt_status.setText("状态正常");
							txt_status.setTextColor(Color.parseColor("#016034"));
							chg_stop.setClickable(true);
							chg_stop.setBackgroundResource(R.drawable.chg_start_btn);
						} else {
							txt_status.setText("桩离线");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
						}
						
					} catch (Exception e) {
						// Reached on a missing key or bad number; views already set earlier in
						// this pass keep their new values.
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_PAY:
				if (dialog != null) {
					dialog.dismiss();
				}
				// Stops the poll loop before leaving so no more readings arrive for the finished
				// trade.
				isPolling = false;
				if (msg.obj != null) {
					Intent intent = new Intent();
					intent.setClass(ChargeStartDcActivity.this,
							ChargeEndActivity.class);
					intent.putExtra("data", ((JSONObject) msg.obj).toString());
					startActivity(intent);
					// Finishes this screen, leaving ChargeEndActivity on top; with a null obj the
					// screen stays but polling remains stopped.
					backBtn(null);
				}
				break;
			case MON_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(ChargeStartDcActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Posts one monitor request whose result arrives later through mHandler. Failures are only
	 * logged, so the next pass 10 seconds later acts as the retry.
	 */
	public void obtainRechgInfo() {
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("gunno", gunno);

		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade2/monitordc", params,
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
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							// success must be the string "true"; any other value, or a type other
							// than "01" or "02", is ignored.
							if ("true".equals(success)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								if ("01".equals(jsonObject.getString("type"))) {
									mHandler.obtainMessage(MON_PAY, data)
											.sendToTarget();
								} else if ("02".equals(jsonObject
										.getString("type"))) {
									mHandler.obtainMessage(MON_DATA, data)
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
						Log.e("evcg", msg);
					}

				});
	}

	/**
	 * Asks the server to end the trade. A "true" success sends its data to MON_PAY, as a finished
	 * poll does; otherwise the server message, a fixed parse-error text or the network error text
	 * goes to MON_ERROR and the screen stays.
	 */
	public void stopChg(View view) {
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("gunno", gunno);

		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade2/stopchg", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						dialog = CustomProgressDialog
								.createDialog(ChargeStartDcActivity.this);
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
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								mHandler.obtainMessage(MON_PAY,
										jsonObject.getJSONObject("data"))
										.sendToTarget();
							} else {
								mHandler.obtainMessage(MON_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							mHandler.obtainMessage(MON_ERROR, "解析交易数据出现异常，请重试！")
									.sendToTarget();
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
	 * 帮助跳转
	 */
	public void doChgHelp(View view) {
		Intent intent = new Intent(this, ChargeStartHelpActivity.class);
		intent.putExtra("stakeno", stakeno);
		startActivity(intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the first back-key event stops polling; default handling then runs as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isPolling = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void backBtn(View view) {
		// Also called by MON_PAY with a null view after the end screen is started.
		isPolling = false;
		MainApplication.getInstance().removeActivity(this);
		ChargeStartDcActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Covers exits that bypass backBtn and the back key, so the thread stops after its current
		// sleep.
		isPolling = false;
		super.onDestroy();
	}

}
