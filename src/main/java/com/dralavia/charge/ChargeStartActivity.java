/*
 * Shows a live charging session for one stake and trade, taken from the launching intent, and
 * moves to the end-of-charge screen when the session closes. One background thread animates a
 * battery progress bar, and another polls the server every ten seconds for readings. Both threads,
 * and the HTTP callbacks, only post messages to mHandler, and mHandler applies them to the views
 * on the UI thread. The volatile flags isPolling and isStart end the two loops, and every exit
 * path (back key, backBtn, onDestroy) clears both of them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.progressview.CustomProgressView;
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
 * 充电中
 */
public class ChargeStartActivity extends BaseActivity {
	/**
	 * Views for the live readings, bound in onCreate and written only from mHandler.
	 */
	private TextView txt_amt;
	private TextView txt_kwh;
	private TextView txt_time;
	private TextView txt_rtime;
	private TextView txt_voltage;
	private TextView txt_current;
	private TextView txt_status;
	private TextView txt_running;
	private TextView txt_soc;
	private CustomProgressDialog dialog = null;
	private String stakeno;
	private String tradeno;
	private String staketype;
	private int time = 0;
	/**
	 * Message codes for mHandler: an animation step, a live reading, the final settlement and an
	 * error toast.
	 */
	private static final int MON_BATTERY = 0;
	private static final int MON_DATA = 1;
	private static final int MON_PAY = 2;
	private static final int MON_ERROR = 3;
	/**
	 * Written on the UI thread and read by the background loops, so volatile makes the change
	 * visible to them.
	 */
	private volatile boolean isPolling = true;
	private volatile boolean isStart = true;
	private ImageView battery;
	private CustomProgressView progressView;
	private LinearLayout last_rtime;
	private LinearLayout chg_stop;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * case below runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MON_BATTERY: {
				if (msg.obj != null) {
					// The animation thread posts an Integer from 0 to 100, and it becomes a string
					// before it is parsed back.
					int progress = Integer.parseInt("" + msg.obj);
					progressView.setCurrentCount(progress);
				}
			}
				break;
			case MON_DATA: {
				if (msg.obj != null) {
					try {
						JSONObject dataobj = (JSONObject) msg.obj;
						// Two decimals for current, energy and amount, so "3.456" shows as "3.46".
						DecimalFormat df = new DecimalFormat("0.00");
						if (StringUtils.isEmpty(dataobj.getString("vol"))) {
							txt_voltage.setText("0.0");
						} else {
							// Voltage keeps one decimal, so "220.37" shows as "220.4".
							DecimalFormat df2 = new DecimalFormat("0.0");
							txt_voltage.setText(df2.format(Double
									.parseDouble(dataobj.getString("vol"))));
						}
						if (StringUtils.isEmpty(dataobj.getString("cur"))) {
							txt_current.setText("0.00");
						} else {
							txt_current.setText(df.format(Double
									.parseDouble(dataobj.getString("cur"))));
						}
						if (StringUtils.isEmpty(dataobj.getString("power"))) {
							txt_kwh.setText("0.00");
						} else {
							txt_kwh.setText(df.format(Double
									.parseDouble(dataobj.getString("power"))));
						}
						if (StringUtils.isEmpty(dataobj.getString("amt"))) {
							txt_amt.setText("0.00");
						} else {
							txt_amt.setText(df.format(Double
									.parseDouble(dataobj.getString("amt"))));
						}
						// An empty time or the value "-1" both show as zero minutes.
						if (StringUtils.isEmpty(dataobj.getString("time"))
								|| "-1".equals(dataobj.getString("time"))) {
							txt_time.setText("0分钟");
						} else {
							txt_time.setText(dataobj.getString("time") + "分钟");
						}
						// Remaining time and SOC are only filled for staketype "1", which is also
						// the only type where onCreate makes those views visible.
						if ("1".equals(staketype)) {
							if (StringUtils.isEmpty(dataobj.getString("rtime"))) {
								txt_rtime.setText("--分钟");
							} else {
								txt_rtime.setText(dataobj.getString("rtime")
										+ "分钟");
							}
							if (StringUtils.isEmpty(dataobj.getString("soc"))) {
								txt_soc.setText("0%");
							} else {
								txt_soc.setText(dataobj.getString("soc") + "%");
							}
						}
						// The "ws" code picks the status texts and colors. Only "3" makes the stop
						// button clickable, and any value other than "1", "2" or "3" shows the
						// offline text.
						if ("1".equals(dataobj.getString("ws"))) {
							txt_status.setText("桩故障");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							txt_running.setText("等待充电");
							txt_running.setTextColor(Color
									.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);

						} else if ("2".equals(dataobj.getString("ws"))) {
							txt_status.setText("桩待机");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							txt_running.setText("等待充电");
							txt_running.setTextColor(Color
									.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
						} else if ("3".equals(dataobj.getString("ws"))) {
							txt_status.setText("状态正常");
							txt_status.setTextColor(Color.parseColor("#009900"));
							txt_running.setText("正在充电");
							txt_running.setTextColor(Color
									.parseColor("#009900"));
							chg_stop.setClickable(true);
							chg_stop.setBackgroundResource(R.drawable.chg_start_btn);

						} else {
							txt_status.setText("桩离线");
							txt_status.setTextColor(Color.parseColor("#FE9844"));
							txt_running.setText("等待充电");
							txt_running.setTextColor(Color
									.parseColor("#FE9844"));
							chg_stop.setClickable(false);
							chg_stop.setBackgroundResource(R.drawable.chg_start_disable_btn);
						}

					} catch (Exception e) {
						Log.e("evcg", e.getMessage());
						e.printStackTrace();
					}
				}
			}
				break;
			// Reached from a poll with type "01" or from a successful stop request, and the dialog
			// is dismissed first so it does not outlive the screen.
			case MON_PAY: {
				if (dialog != null) {
					dialog.dismiss();
				}
				isPolling = false;
				// Once backBtn has finished this screen, a second settlement message does not open
				// a second end screen.
				if (msg.obj != null && !isFinishing()) {
					Intent intent = new Intent(ChargeStartActivity.this,
							ChargeEndActivity.class);
					intent.putExtra("data", ((JSONObject) msg.obj).toString());
					startActivity(intent);
					// Finishing here also clears both flags, which ends the background loops.
					backBtn(null);
				}
			}
				break;
			case MON_ERROR: {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					UIHelper.ToastMessage(ChargeStartActivity.this,
							msg.obj.toString());
				}
			}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_start);
		pageName = "ChargeStartActivity";
		// Extras from the launching intent. An empty stakeno keeps the polling thread from sending
		// any request.
		stakeno = getIntent().getStringExtra("stakeno");
		tradeno = getIntent().getStringExtra("tradeno");
		staketype = getIntent().getStringExtra("staketype");
		TextView stake_no = (TextView) findViewById(R.id.txt_stake_no);
		stake_no.setText(stakeno);
		TextView trade_no = (TextView) findViewById(R.id.txt_trade_no);
		trade_no.setText(tradeno);
		txt_amt = (TextView) findViewById(R.id.txt_start_amt);
		txt_kwh = (TextView) findViewById(R.id.txt_start_kwh);
		txt_time = (TextView) findViewById(R.id.txt_start_time);
		txt_rtime = (TextView) findViewById(R.id.txt_rest_time);
		txt_voltage = (TextView) findViewById(R.id.txt_start_voltage);
		txt_current = (TextView) findViewById(R.id.txt_start_current);
		txt_status = (TextView) findViewById(R.id.txt_status_chg);
		txt_running = (TextView) findViewById(R.id.txt_chg_running);
		txt_soc = (TextView) findViewById(R.id.txt_stake_soc);
		last_rtime = (LinearLayout) findViewById(R.id.ll_rest_time);
		chg_stop = (LinearLayout) findViewById(R.id.ll_chg_stop);
		if ("1".equals(staketype)) {
			txt_soc.setVisibility(View.VISIBLE);
			last_rtime.setVisibility(View.VISIBLE);
		}
		battery = (ImageView) findViewById(R.id.img_battery);
		// Measuring with UNSPECIFIED gives the battery image's natural height before layout, and
		// that height is copied onto the progress view so the two line up.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		battery.measure(w, h);
		int height = battery.getMeasuredHeight();
		progressView = (CustomProgressView) findViewById(R.id.custom_progress_view);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) progressView
				.getLayoutParams();
		linearParams.height = height;
		progressView.setLayoutParams(linearParams);
		// Matches the 0 to 100 range the animation thread posts.
		progressView.setMaxCount(100f);
		// This is the same view as txt_soc, and it receives the very same LayoutParams object as
		// the progress view.
		TextView soc = (TextView) findViewById(R.id.txt_stake_soc);
		soc.setLayoutParams(linearParams);
		// Each sweep posts 0 through 100, one step every 100 ms, so a sweep takes about ten
		// seconds. isStart is checked only between sweeps, so a sweep in progress runs to its end.
		// An interrupt breaks only the current sweep.
		Thread readtd = new Thread() {
			public void run() {
				while (isStart) {
					for (int i = 0; i <= 100; i++) {
						try {
							Thread.sleep(100);
							mHandler.obtainMessage(MON_BATTERY, i)
									.sendToTarget();
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}
		};
		readtd.start();
		// isPolling is checked before each request, so a request can still go out up to ten
		// seconds after the last check.
		Thread chgtd = new Thread() {
			public void run() {
				if (!StringUtils.isEmpty(stakeno)) {
					while (isPolling) {
						obtainRechgInfo();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		chgtd.start();

	}

	/**
	 * 监控充电
	 */
	public void obtainRechgInfo() {
		// Staketype "1" uses the dc monitor endpoint, and every other value, null included, uses
		// the ac one.
		String urlStr = AppHelper.HTTPRUL + "a/app/trade2/monitorac";
		if ("1".equals(staketype)) {
			urlStr = AppHelper.HTTPRUL + "a/app/trade2/monitordc";
		}
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("stakeno", stakeno);
		HttpUtils http = new HttpUtils();
		// The shared cookie store sends the app's session cookies with the request.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, urlStr, params,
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
							// "success" is compared as the string "true". Type "01" carries the
							// settlement data and type "02" a live reading. Any other type is
							// dropped.
							if ("true".equals(jsonObject.getString("success"))) {
								JSONObject dataobj = jsonObject
										.getJSONObject("data");
								if ("01".equals(jsonObject.getString("type"))) {
									mHandler.obtainMessage(MON_PAY, dataobj)
											.sendToTarget();
								} else if ("02".equals(jsonObject
										.getString("type"))) {
									mHandler.obtainMessage(MON_DATA, dataobj)
											.sendToTarget();
								}
							}

						} catch (Exception e) {
							Log.e("evcg", e.getMessage());
							e.printStackTrace();
						}

					}

					// A failed poll is ignored, and the loop tries again on its next pass.
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * 停止充电
	 * 
	 * @param view
	 */
	public void stopChg(View view) {
		// Takes a View so that a layout click can call it. The dialog opened in onStart is closed
		// by the MON_PAY or MON_ERROR case.
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("stakeno", stakeno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade2/stopchg", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						dialog = CustomProgressDialog
								.createDialog(ChargeStartActivity.this);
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
							// On success the response data goes through the same settlement path
							// as a poll of type "01".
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
							// Unparseable JSON or a missing key shows a fixed retry message
							// instead of the server text.
							mHandler.obtainMessage(MON_ERROR, "解析交易数据出现异常，请重试！")
									.sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The library's failure message is shown as a toast, which also closes the
						// dialog.
						mHandler.obtainMessage(MON_ERROR, msg).sendToTarget();
					}
				});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A single back-key release ends both loops, and super still handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isPolling = false;
			isStart = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Removes this screen from the application's activity list before finishing it. The settlement
	 * path also calls it, passing null.
	 */
	public void backBtn(View view) {
		isPolling = false;
		isStart = false;
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Clears both flags so the background threads leave their loops once the screen is
		// destroyed.
		isPolling = false;
		isStart = false;
		super.onDestroy();
	};
}
