/*
 * Shows the result of one charging session and lets the user pay for it and rate it. onCreate
 * binds a list view to chargeList, then analyStr parses the JSON passed in the "data" extra into
 * label/value rows and keeps tradeno and rcvAmt. The pay and review actions POST that tradeno
 * using the shared cookie store. Their outcomes, like the parse result, are sent as messages to
 * mHandler, which fills the screen, shows toasts, dismisses the shared progress dialog or opens
 * the payment success screen.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeEndActivity extends BaseActivity {
	/**
	 * Message codes for mHandler: DATA_FETCH copies parsed rows into the list, DATA_ERROR
	 * dismisses the dialog and toasts msg.obj if present, PAY_SUCC opens the success screen and
	 * closes this one.
	 */
	private static final int DATA_FETCH = 0;
	private static final int DATA_ERROR = 1;
	private static final int PAY_SUCC = 2;

	private ListView mListView;
	private CustomProgressDialog dialog = null;
	/**
	 * Rows are built here by analyStr and only copied into chargeList by the DATA_FETCH case.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	/**
	 * The exact list object held by chargeAdapter; it must be refilled in place, not reassigned,
	 * or the adapter would keep showing the old list.
	 */
	private ArrayList<HashMap<String, Object>> chargeList;
	private SimpleAdapter chargeAdapter = null;

	private Button btn_pay = null;
	private Button btn_close = null;
	private ImageView goodReview = null;
	private ImageView badReview = null;

	private String addr;
	private String stakeno;
	private String rcvAmt;
	private String tradeno;
	/**
	 * Last review value the server accepted ("0" good, "1" bad); null until one succeeds, so
	 * either button can send the first review.
	 */
	private String review;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_FETCH:
				TextView stakeNo = (TextView) findViewById(R.id.txt_stake_no);
				stakeNo.setText(stakeno);

				TextView stakeAddr = (TextView) findViewById(R.id.txt_stake_addr);
				stakeAddr.setText(addr);

				// Clear then addAll keeps chargeAdapter's backing list; notifyDataSetChanged then
				// redraws the list with the new 14 rows.
				chargeList.clear();
				chargeList.addAll(tempList);
				chargeAdapter.notifyDataSetChanged();
				break;
			case DATA_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					UIHelper.ToastMessage(ChargeEndActivity.this, msg.obj.toString());
				}
				break;
			// Forwards the amount and trade number kept by analyStr; verify is passed as an empty
			// string.
			case PAY_SUCC:
				if (dialog != null) {
					dialog.dismiss();
				}
				Intent intent = new Intent();
				intent.setClass(ChargeEndActivity.this, PayResultSuccActivity.class);
				intent.putExtra("amt", rcvAmt);
				intent.putExtra("tradeno", tradeno);
				intent.putExtra("verify", "");
				startActivity(intent);
				// Finishing here means going back from the success screen does not return to this
				// already-paid bill.
				backBtn(null);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_end);
		pageName = "ChargeEndActivity";

		goodReview = (ImageView) findViewById(R.id.img_good_review);
		badReview = (ImageView) findViewById(R.id.img_bad_review);
		btn_pay = (Button) findViewById(R.id.btn_chg_pay);
		btn_close = (Button) findViewById(R.id.btn_close);

		chargeList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);
		// Each row map's "info_field" and "info_value" keys feed the matching text views of
		// lvw_charge_detail.
		String[] fields = new String[] { "info_field", "info_value" };
		chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, fields, new int[] { R.id.info_field, R.id.info_value });
		mListView.setAdapter(chargeAdapter);

		// An absent or empty extra leaves the list empty with no message, because analyStr skips
		// parsing.
		String data = getIntent().getStringExtra("data");
		analyStr(data);
	}

	/**
	 * Builds tempList rows in display order: trade number, start and end time, duration in
	 * minutes, energy and unit price for each of the four tariff periods, total energy, total
	 * amount. Keys read with jo.getString must be present; a missing key or malformed JSON jumps
	 * to the catch, so no partial rows are shown.
	 */
	private void analyStr(String data) {
		if (!StringUtils.isEmpty(data)) {
			try {
				tempList = new ArrayList<HashMap<String, Object>>();
				JSONObject jo = new JSONObject(data);
				addr = jo.getString("addr");
				stakeno = jo.getString("stakeno");

				String ispay = jo.getString("ispay");
				// An ispay of "99" switches the screen to a details view: the title changes and
				// the pay button is replaced by the close button.
				if ("99".equals(ispay)) {
					TextView txt_chg_title = (TextView) findViewById(R.id.txt_chg_title);
					txt_chg_title.setText("充电详情");
					btn_pay.setVisibility(View.GONE);
					btn_close.setVisibility(View.VISIBLE);
				}

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("info_field", "交易流水:");
				// Kept in a field because paySubmit, doReview and the success screen all need it.
				tradeno = jo.getString("tradeno");
				map.put("info_value", jo.getString("tradeno"));
				tempList.add(map);

				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("info_field", "开始时间:");
				map1.put("info_value", jo.getString("starttime"));
				tempList.add(map1);

				HashMap<String, Object> map2 = new HashMap<String, Object>();
				map2.put("info_field", "结束时间:");
				map2.put("info_value", jo.getString("endtime"));
				tempList.add(map2);

				HashMap<String, Object> map3 = new HashMap<String, Object>();
				map3.put("info_field", "充电时长:");
				map3.put("info_value", StringUtils.getString(jo, "costtime") + " 分钟");
				tempList.add(map3);

				HashMap<String, Object> map4 = new HashMap<String, Object>();
				map4.put("info_field", "尖时段电量:");
				map4.put("info_value", StringUtils.getString(jo, "sharpele") + " kWh");
				tempList.add(map4);
				HashMap<String, Object> map5 = new HashMap<String, Object>();
				map5.put("info_field", "尖时段单价:");
				map5.put("info_value", StringUtils.getString(jo, "sharpprice") + " 元");
				tempList.add(map5);

				HashMap<String, Object> map6 = new HashMap<String, Object>();
				map6.put("info_field", "峰时段电量:");
				map6.put("info_value", StringUtils.getString(jo, "peakele") + " kWh");
				tempList.add(map6);
				HashMap<String, Object> map7 = new HashMap<String, Object>();
				map7.put("info_field", "峰时段单价:");
				map7.put("info_value", StringUtils.getString(jo, "peakprice") + " 元");
				tempList.add(map7);

				HashMap<String, Object> map8 = new HashMap<String, Object>();
				map8.put("info_field", "平时段电量:");
				map8.put("info_value", StringUtils.getString(jo, "flatele") + " kWh");
				tempList.add(map8);
				HashMap<String, Object> map9 = new HashMap<String, Object>();
				map9.put("info_field", "平时段单价:");
				map9.put("info_value", StringUtils.getString(jo, "flatprice") + " 元");
				tempList.add(map9);

				HashMap<String, Object> map10 = new HashMap<String, Object>();
				map10.put("info_field", "谷时段电量:");
				map10.put("info_value", StringUtils.getString(jo, "valleyele") + " kWh");
				tempList.add(map10);
				HashMap<String, Object> map11 = new HashMap<String, Object>();
				map11.put("info_field", "谷时段单价:");
				map11.put("info_value", StringUtils.getString(jo, "valleyprice") + " 元");
				tempList.add(map11);

				HashMap<String, Object> map12 = new HashMap<String, Object>();
				map12.put("info_field", "充电总电量:");

				String power = StringUtils.getJsonValue(jo, "power", "0");
				power = StringUtils.formatDec(power);
				map12.put("info_value", power + " kWh");
				tempList.add(map12);

				HashMap<String, Object> map13 = new HashMap<String, Object>();
				map13.put("info_field", "消费总金额:");
				// rcvAmt keeps the formatted value without the unit, which is the form passed as
				// "amt" to the success screen.
				rcvAmt = StringUtils.getJsonValue(jo, "rcvamt", "0");
				rcvAmt = StringUtils.formatDec(rcvAmt);
				map13.put("info_value", rcvAmt + " 元");
				tempList.add(map13);

				// Sent only after all 14 rows were added, so the list never shows a partial bill.
				mHandler.sendEmptyMessage(DATA_FETCH);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(DATA_ERROR, "解析字符串出现异常!").sendToTarget();
			}
		}
	}

	/**
	 * Settles the bill by POSTing tradeno to the paychg endpoint. A "success" of "true" leads to
	 * PAY_SUCC; any other value shows the server's "message"; unparsable JSON or a transport
	 * failure shows an error toast, each through DATA_ERROR, which also dismisses the dialog.
	 */
	public void paySubmit(View view) {
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);

		HttpUtils http = new HttpUtils();
		// Session cookies held in the shared cookie store are sent with this request.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/paychg", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				dialog = CustomProgressDialog.createDialog(ChargeEndActivity.this);
				dialog.setMessage("请稍后……");
				dialog.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String msg = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						mHandler.sendEmptyMessage(PAY_SUCC);
					} else {
						mHandler.obtainMessage(DATA_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					mHandler.obtainMessage(DATA_ERROR, "结算出现异常，请稍后重试！").sendToTarget();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.obtainMessage(DATA_ERROR, msg).sendToTarget();
			}
		});
	}

	/**
	 * Unregisters this activity from MainApplication before finishing it; also called after a
	 * successful payment.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * Marks good and sends review "0", unless "0" is already the accepted review; the icons change
	 * before the server answers.
	 */
	public void doGoodReview(View view) {
		if (!"0".equals(review)) {
			goodReview.setImageResource(R.drawable.icon_good_pressed);
			badReview.setImageResource(R.drawable.icon_bad_normal);

			doReview("0");
		}
	}

	public void doBadReview(View view) {
		if (!"1".equals(review)) {
			goodReview.setImageResource(R.drawable.icon_good_normal);
			badReview.setImageResource(R.drawable.icon_bad_pressed);

			doReview("1");
		}
	}

	/**
	 * POSTs tradeno and reviewValue to the review endpoint; only a "true" success records the
	 * value in review, so after a failure the same button can be tapped again.
	 */
	private void doReview(final String reviewValue) {
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("review", reviewValue);

		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/chg/review", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				dialog = CustomProgressDialog.createDialog(ChargeEndActivity.this);
				dialog.setMessage("请稍后...");
				dialog.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String msg = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						// The dialog is dismissed here because no handler message is sent for a
						// successful review.
						if (dialog != null) {
							dialog.dismiss();
						}
						review = reviewValue;
					} else {
						mHandler.obtainMessage(DATA_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					mHandler.obtainMessage(DATA_ERROR, "评价失败！").sendToTarget();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.obtainMessage(DATA_ERROR, msg).sendToTarget();
			}
		});
	}
}
