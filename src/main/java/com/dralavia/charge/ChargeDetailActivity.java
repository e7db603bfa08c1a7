/*
 * Shows the details of one charging trade and lets the user pay, monitor or review it. onCreate
 * binds an empty row list to a two-column adapter and posts the trade id to the tradedetail
 * endpoint. The callback builds rows in tempList and stores review, ispay, stakeno, addr, tradeno,
 * endtime and rcvamt in fields, then sends MSG_DATA so mHandler updates the views on the main
 * thread. The pay, monitor and review handlers read those same fields, so they act on real values
 * only after a detail response has been parsed. A review posts to a second endpoint and changes
 * the review field only when the server answers success.
 */
package com.dralavia.charge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.DateUtils;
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

public class ChargeDetailActivity extends BaseActivity {

	private String id;
	private String review;
	private ListView mListView;
	private CustomProgressDialog dialog = null;
	private ArrayList<HashMap<String, Object>> chargeList;
	private String rcvamt;
	/**
	 * Starts at "01", the value mHandler tests to show the pay button; a parsed response replaces
	 * it.
	 */
	private String ispay = "01";
	private String stakeno;
	private String addr;
	private ImageView goodReview = null;
	private ImageView badReview = null;
	/**
	 * Rows are built here on the response callback and copied into chargeList only by mHandler, so
	 * the adapter's list changes in one step on the main thread.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	private String tradeno;
	private String endtime;
	private SimpleAdapter chargeAdapter = null;

	/**
	 * Message codes dispatched by mHandler; MSG_ERROR carries the text to toast in msg.obj.
	 */
	private static final int MSG_DATA = 0;
	private static final int MSG_ERROR = 1;
	private static final int PAY_SUCC = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_detail);
		pageName = "ChargeDetailActivity";

		// The trade id from the launching intent is the only parameter of the detail request.
		id = getIntent().getStringExtra("id");
		// 设置数据适配器
		chargeList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);
		// Each row map must use these two keys; they fill the info_field and info_value views of
		// the row layout.
		String[] from = { "info_field", "info_value" };
		chargeAdapter = new SimpleAdapter(this, chargeList,
				R.layout.lvw_charge_detail, from, new int[] {
						R.id.info_field, R.id.info_value });
		mListView.setAdapter(chargeAdapter);

		// The ImageViews below are found after the request starts; mHandler, which uses them, runs
		// its messages on the main thread only after onCreate returns.
		obtainChargeInfo(id);

		goodReview = (ImageView) findViewById(R.id.img_good_review);
		badReview = (ImageView) findViewById(R.id.img_bad_review);
	}

	private void obtainChargeInfo(String id) {
		// A fresh list for each request keeps rows from an earlier response out of the new result.
		tempList = new ArrayList<HashMap<String, Object>>();
		NetParams params = new NetParams();
		params.addBodyParameter("id", id);

		HttpUtils http = new HttpUtils();
		// Uses the shared static cookie store so cookies held there go with the request.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade/tradedetail", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// The dialog field is shared with doReview; each request overwrites it
						// with its own dialog.
						dialog = CustomProgressDialog
								.createDialog(ChargeDetailActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null) {
							dialog.dismiss();
						}
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							// JSONObject.getString throws when "success" is missing, which lands
							// in the catch block with the generic message.
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								JSONObject data = jsonObject
										.getJSONObject("data");

								if (data != null) {
									// review and ispay use JSONObject.getString, which throws when
									// the key is absent, so such a response shows no rows and
									// toasts the generic error.
									review = data.getString("review");
									ispay = data.getString("ispay");
									addr = StringUtils.getString(data, "addr");
									stakeno = StringUtils.getString(data,
											"stakeno");

									// Rows are appended in display order, map0 through map14,
									// fifteen in all.
									HashMap<String, Object> map0 = new HashMap<String, Object>();
									map0.put("info_field", "交易流水:");
									tradeno = StringUtils.getString(data,
											"tradeno");
									map0.put("info_value", tradeno);
									tempList.add(map0);

									HashMap<String, Object> map1 = new HashMap<String, Object>();
									map1.put("info_field", "桩  编  号:");
									map1.put("info_value", stakeno);
									tempList.add(map1);

									HashMap<String, Object> map2 = new HashMap<String, Object>();
									map2.put("info_field", "开始时间:");
									map2.put("info_value", StringUtils
											.getString(data, "starttime"));
									tempList.add(map2);

									HashMap<String, Object> map3 = new HashMap<String, Object>();
									map3.put("info_field", "完成时间:");
									endtime = StringUtils
											.getString(data, "endtime");
									map3.put("info_value", endtime);
									tempList.add(map3);

									HashMap<String, Object> map4 = new HashMap<String, Object>();
									map4.put("info_field", "充电时长:");
									map4.put(
											"info_value",
											StringUtils.getString(data,
													"costtime") + " 分钟");
									tempList.add(map4);

									HashMap<String, Object> map5 = new HashMap<String, Object>();
									map5.put("info_field", "尖时段电量:");
									map5.put(
											"info_value",
											StringUtils.getString(data,
													"sharpele") + " kWh");
									tempList.add(map5);

									HashMap<String, Object> map6 = new HashMap<String, Object>();
									map6.put("info_field", "尖时段单价:");
									map6.put(
											"info_value",
											StringUtils.getString(data,
													"sharpprice") + " 元");
									tempList.add(map6);

									HashMap<String, Object> map7 = new HashMap<String, Object>();
									map7.put("info_field", "峰时段电量:");
									map7.put(
											"info_value",
											StringUtils.getString(data,
													"peakele") + " kWh");
									tempList.add(map7);

									HashMap<String, Object> map8 = new HashMap<String, Object>();
									map8.put("info_field", "峰时段单价:");
									map8.put(
											"info_value",
											StringUtils.getString(data,
													"peakprice") + " 元");
									tempList.add(map8);

									HashMap<String, Object> map9 = new HashMap<String, Object>();
									map9.put("info_field", "平时段电量:");
									map9.put(
											"info_value",
											StringUtils.getString(data,
													"flatele") + " kWh");
									tempList.add(map9);

									HashMap<String, Object> map10 = new HashMap<String, Object>();
									map10.put("info_field", "平时段单价:");
									map10.put(
											"info_value",
											StringUtils.getString(data,
													"flatprice") + " 元");
									tempList.add(map10);

									HashMap<String, Object> map11 = new HashMap<String, Object>();
									map11.put("info_field", "谷时段电量:");
									map11.put(
											"info_value",
											StringUtils.getString(data,
													"valleyele") + " kWh");
									tempList.add(map11);

									HashMap<String, Object> map12 = new HashMap<String, Object>();
									map12.put("info_field", "谷时段单价:");
									map12.put(
											"info_value",
											StringUtils.getString(data,
													"valleyprice") + " 元");
									tempList.add(map12);

									HashMap<String, Object> map13 = new HashMap<String, Object>();
									map13.put("info_field", "充电总电量:");
									String power = StringUtils.getString(data,
											"power");
									// An empty power value shows a blank cell rather than a bare
									// unit.
									if (StringUtils.isEmpty(power)) {
										map13.put("info_value", "");
									} else {
										map13.put("info_value",
												StringUtils.formatDec(power)
														+ " 度");
									}
									tempList.add(map13);

									HashMap<String, Object> map14 = new HashMap<String, Object>();
									map14.put("info_field", "消费总金额:");
									// A missing rcvamt defaults to "0" before formatting; the
									// formatted text is both displayed and passed to the payment
									// screens.
									rcvamt = StringUtils.getJsonValue(data,
											"rcvamt", "0");
									rcvamt = StringUtils.formatDec(rcvamt);
									map14.put("info_value", rcvamt + " 元");
									tempList.add(map14);
								}
								// Hands the parsed fields to the main thread, where views may be
								// touched.
								mHandler.sendEmptyMessage(MSG_DATA);
							} else {
								// The server's own message becomes the toast text.
								mHandler.obtainMessage(MSG_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							mHandler.obtainMessage(MSG_ERROR, "获取充电信息失败，请重试")
									.sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// The library's failure text is toasted as is.
						mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
					}
				});
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DATA:
				// "0" marks a good review and "1" a bad one; any other value leaves the icons as
				// the layout sets them.
				if ("0".equals(review)) {
					goodReview
							.setImageResource(R.drawable.icon_good_pressed);
					badReview.setImageResource(R.drawable.icon_bad_normal);
				} else if ("1".equals(review)) {
					goodReview.setImageResource(R.drawable.icon_good_normal);
					badReview.setImageResource(R.drawable.icon_bad_pressed);
				}

				TextView stakeNo = (TextView) findViewById(R.id.txt_stake_no);
				stakeNo.setText(stakeno);
				TextView stakeAddr = (TextView) findViewById(R.id.txt_stake_addr);
				stakeAddr.setText(addr);

				// The pay row is only ever made visible here, never hidden again.
				if ("01".equals(ispay)) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.lvw_pay_submit);//显示支付结算按钮
					layout.setVisibility(View.VISIBLE);
				}

				// Clearing and refilling keeps the same list object the adapter was built on, so
				// notifyDataSetChanged sees the new rows.
				chargeList.clear();
				chargeList.addAll(tempList);
				// 刷新
				chargeAdapter.notifyDataSetChanged();
				break;
			case MSG_ERROR:
				// A null message object shows no toast.
				if (msg.obj != null) {
					UIHelper.ToastMessage(ChargeDetailActivity.this,
							msg.obj.toString());
				}
				break;
			case PAY_SUCC:
				// Opens the success screen with the amount and trade number, then closes this
				// activity.
				Intent succIntent = new Intent();
				succIntent.setClass(ChargeDetailActivity.this,
						PayResultSuccActivity.class);
				succIntent.putExtra("amt", rcvamt);
				succIntent.putExtra("tradeno", tradeno);
				succIntent.putExtra("verify", "");
				startActivity(succIntent);
				backBtn(null);
				break;
			}
		};
	};

	public void paySubmit(View view) {
		// An empty endtime is taken to mean charging has not finished, so payment is refused.
		if (StringUtils.isEmpty(endtime)) {
			UIHelper.ToastMessage(this, "充电尚未完毕，不能进行支付结算");
		} else {
			Intent intent = new Intent();
			intent.putExtra("tradeno", tradeno);
			intent.putExtra("amt", rcvamt);
			intent.putExtra("random", "");
			intent.putExtra("review", review);
			intent.putExtra("addr", addr);
			intent.putExtra("stakeno", stakeno);
			intent.setClass(ChargeDetailActivity.this, ChargePayActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Opens the monitor screen for this stake and trade and closes this activity.
	 */
	public void moniSubmit(View view) {
		Intent intent = new Intent();
		intent.putExtra("stakeno", stakeno);
		intent.putExtra("tradeno", tradeno);
		intent.setClass(ChargeDetailActivity.this, ChargeMonitorActivity.class);
		startActivity(intent);
		backBtn(null);
	}

	public void backBtn(View view) {
		// Drops this activity from the application's list before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * 好评
	 */
	public void doGoodReview(View view) {
		// With no endtime, a good review is allowed whenever the current review is not "0"; with
		// an endtime, only if it is today and the review is not already "0". E.g. endtime of
		// yesterday makes the tap do nothing. Icons change before the request, while review
		// changes only on success.
		if (StringUtils.isEmpty(endtime) ? !"0".equals(review)
				: DateUtils.isToday(endtime) && !"0".equals(review)) {
			goodReview
					.setImageResource(R.drawable.icon_good_pressed);
			badReview.setImageResource(R.drawable.icon_bad_normal);
			doReview("0");
		}
		
	}

	/**
	 * 差评
	 */
	public void doBadReview(View view) {
		// Mirrors doGoodReview with "1": same endtime and today rule, and a tap that repeats the
		// current bad review is ignored.
		if (StringUtils.isEmpty(endtime) ? !"1".equals(review)
				: DateUtils.isToday(endtime) && !"1".equals(review)) {
			goodReview.setImageResource(R.drawable.icon_good_normal);
			badReview.setImageResource(R.drawable.icon_bad_pressed);
			doReview("1");
		}
	}

	/**
	 * Sends the tradeno stored from the detail response along with the chosen value, "0" or "1".
	 */
	private void doReview(final String reviewValue) {
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("review", reviewValue);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST,
				AppHelper.HTTPRUL + "a/app/chg/review", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						dialog = CustomProgressDialog
								.createDialog(ChargeDetailActivity.this);
						dialog.setMessage("请稍后...");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null) {
							dialog.dismiss();
						}
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								// Storing the accepted value makes a second tap on the same choice
								// a no-op in doGoodReview or doBadReview.
								review = reviewValue;
							} else {
								mHandler.obtainMessage(MSG_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							// Unparseable or incomplete replies toast a fixed failure text, and
							// review keeps its old value.
							mHandler.obtainMessage(MSG_ERROR, "评价失败！")
									.sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();

					}
				});
	}
}
