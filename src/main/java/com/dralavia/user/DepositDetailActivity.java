/*
 * Shows the details of one recharge order, identified by the "id" intent extra. onCreate binds a
 * two-column list to rechgList, then obtainChargeInfo posts the id to the detail endpoint and
 * builds label/value rows in tempList from the response. That callback sends MSG to msgHandler,
 * which copies tempList into rechgList, refreshes the adapter and shows the pay, cancel or delete
 * buttons based on the status and card number. Pay opens DepositActivity with the stored pay
 * number and amount. Cancel and delete ask for confirmation, post the same id to their own
 * endpoints, and on success set RESULT_OK and close the screen.
 */
package com.dralavia.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomHandler;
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

public class DepositDetailActivity extends BaseActivity {
	private Context context = null;
	private ListView mListView;
	/**
	 * Backing list of rechgAdapter; its contents are replaced in place so the adapter keeps
	 * pointing at the same list object.
	 */
	private ArrayList<HashMap<String, Object>> rechgList;// 充值列表信息
	/**
	 * Rows built from the detail response; obtainChargeInfo makes a new list on each call, and the
	 * MSG case copies it into rechgList.
	 */
	private ArrayList<HashMap<String, Object>> tempList;// 格式化资料
	private SimpleAdapter rechgAdapter = null;// 适配器
	/**
	 * One progress dialog shared by all three requests; each request's onStart overwrites it, and
	 * its callbacks dismiss whichever one is current.
	 */
	private CustomProgressDialog dialog = null;
	/**
	 * Handler message codes: MSG carries the status string, EXCEPTION carries text to toast, and
	 * SUBMIT only dismisses the progress dialog.
	 */
	private static final int MSG = 0;
	private static final int SUBMIT = 1;
	private static final int EXCEPTION = 2;
	private CustomHandler<DepositDetailActivity> msgHandler = null;
	private String pay_no;// 充值交易流水单号
	/**
	 * Set from rcvamt in the detail response and stays 0 when rcvamt is empty; it is passed to
	 * DepositActivity as text, for example 50 becomes "50.0".
	 */
	private double amt_real = 0;// 付款金额
	private String id;// 对应的id
	private Button deposit_pay, deposit_cancle, deposit_delete;
	/**
	 * The paystatus value; the labels built below map "01" to unpaid, "02" to cancelled and "99"
	 * to paid.
	 */
	private String status;
	/**
	 * Only assigned when the response has a cardno key; a non-empty value hides all three action
	 * buttons.
	 */
	private String card_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_deposit_detail);
		pageName = "DepositDetailActivity";
		context = this;
		// The handler must exist before obtainChargeInfo runs, because its callbacks post their
		// results to msgHandler.
		initHandler();
		id = getIntent().getStringExtra("id");
		initButton();
		rechgList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);// 充值列表组件
		// 生成列别名数组
		String[] name = new String[] { "info_field", "info_value" };
		// 生成控件ID
		int[] ID = new int[] { R.id.info_field, R.id.info_value };
		// 生成适配器
		rechgAdapter = new SimpleAdapter(this, rechgList,
				R.layout.lvw_charge_detail, name, ID);
		// SimpleAdapter copies each row map's "info_field" and "info_value" into the two TextViews
		// of lvw_charge_detail.
		mListView.setAdapter(rechgAdapter);
		// Starts the request without waiting for it, so the list stays empty until the MSG message
		// arrives.
		obtainChargeInfo();
	}

	private void initHandler() {
		msgHandler = new CustomHandler<DepositDetailActivity>(this) {
			@Override
			public void handleMessage(Message msg) {
				// Reads the activity through the handler's stored reference; if that reference is
				// gone, the message is dropped.
				DepositDetailActivity outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
					case SUBMIT: {
						if (dialog != null)
							dialog.dismiss();
						break;
					}
					case EXCEPTION: {
						if (msg.obj != null)
							UIHelper.ToastMessage(DepositDetailActivity.this,
									msg.obj.toString());
						break;
					}
					case MSG: {
						// With no card number: "01" shows pay and cancel, "02" shows only delete,
						// and any other status shows none. With a card number, none are shown.
						if (StringUtils.isEmpty(card_no)) {
							String status = (String) msg.obj;
							if ("01".equals(status)) {
								deposit_pay.setVisibility(View.VISIBLE);
								deposit_cancle.setVisibility(View.VISIBLE);
								deposit_delete.setVisibility(View.GONE);
							} else if ("02".equals(status)) {
								deposit_pay.setVisibility(View.GONE);
								deposit_cancle.setVisibility(View.GONE);
								deposit_delete.setVisibility(View.VISIBLE);
							} else {
								deposit_pay.setVisibility(View.GONE);
								deposit_cancle.setVisibility(View.GONE);
								deposit_delete.setVisibility(View.GONE);
							}
						} else {
							deposit_pay.setVisibility(View.GONE);
							deposit_cancle.setVisibility(View.GONE);
							deposit_delete.setVisibility(View.GONE);
						}
						// Uses clear and addAll instead of reassigning the field, so the list the
						// adapter was built with is the one that gets updated.
						rechgList.clear();
						rechgList.addAll(tempList);
						rechgAdapter.notifyDataSetChanged();
						break;

					}
					default:
						break;
					}
				}
			}
		};
	}

	private void initButton() {
		deposit_pay = (Button) findViewById(R.id.btn_deposit_pay);
		deposit_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent tent = new Intent();
				// Passes the pay number and amount saved by the last detail response; before that
				// response they are still null and "0.0".
				tent.putExtra("payno", pay_no);
				tent.putExtra("amt", amt_real + "");
				tent.setClass(DepositDetailActivity.this, DepositActivity.class);
				startActivity(tent);
			}
		});

		deposit_cancle = (Button) findViewById(R.id.btn_deposit_cancle);
		deposit_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DepositDetailActivity.this);
				builder.setMessage("确定要取消订单？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Closes the confirmation first, so the progress dialog that
								// payCancle shows in onStart is not stacked under it.
								dialog.dismiss();
								payCancle();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});

		deposit_delete = (Button) findViewById(R.id.btn_deposit_delete);
		deposit_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DepositDetailActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确定要删除订单？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								payDelete();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});
	}

	private void payCancle() {
		NetParams params = new NetParams();
		params.addBodyParameter("id", id);

		// 网络获取数据
		HttpUtils http = new HttpUtils();
		// Shares the app-wide cookie store, so this request carries the same session cookies as
		// the app's other requests.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/usr/account/cancel", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						dialog = CustomProgressDialog
								.createDialog(DepositDetailActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null)
							dialog.dismiss();
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							// org.json's getString turns a boolean true into "true", so both a
							// boolean and a string flag pass; a missing key throws JSONException,
							// which is caught below.
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								setResult(RESULT_OK, new Intent());
								// Closes the screen after removing it from MainApplication's list;
								// the RESULT_OK set just before tells the caller the order
								// changed.
								backBtn(null);
							} else {
								msgHandler.obtainMessage(EXCEPTION,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							msgHandler.obtainMessage(EXCEPTION, "操作失败，请重试")
									.sendToTarget();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null)
							dialog.dismiss();

						// msg is the failure text supplied by the HTTP library, shown to the user
						// as a toast.
						msgHandler.obtainMessage(EXCEPTION, msg).sendToTarget();
					}
				});
	}

	/**
	 * Same request and response handling as payCancle, but posted to the delete endpoint.
	 */
	private void payDelete() {
		NetParams params = new NetParams();
		params.addBodyParameter("id", id);

		// 网络获取数据
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/del",
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						dialog = CustomProgressDialog
								.createDialog(DepositDetailActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null)
							dialog.dismiss();
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								setResult(RESULT_OK, new Intent());
								backBtn(null);
							} else {
								msgHandler.obtainMessage(EXCEPTION,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							msgHandler.obtainMessage(EXCEPTION, "操作失败，请重试")
									.sendToTarget();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null)
							dialog.dismiss();

						msgHandler.obtainMessage(EXCEPTION, msg).sendToTarget();
					}
				});
	}

	/**
	 * 获取充值详情
	 */
	private void obtainChargeInfo() {
		// A fresh list for each fetch, so rows from an earlier response are not carried over.
		tempList = new ArrayList<HashMap<String, Object>>();

		NetParams params = new NetParams();
		params.addBodyParameter("id", id);

		// 网络获取数据
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/usr/account/detail", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						dialog = CustomProgressDialog.createDialog(context);
						dialog.setMessage("请稍后……");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null)
							dialog.dismiss();
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								if (data != null) {
									// Saved both for the status row below and for the handler's
									// button rule.
									status = data.getString("paystatus");
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("info_field", "交易流水:");
									// Kept in a field for the pay button, which forwards it to
									// DepositActivity.
									pay_no = data.getString("payno");
									map.put("info_value", data
											.getString("payno"));
									tempList.add(map);

									// If cardno is absent, card_no keeps its previous value, which
									// is null on the first load.
									if (data.has("cardno")) {
										card_no = data.getString("cardno");
									}
									if (!StringUtils.isEmpty(card_no)) {
										HashMap<String, Object> cardno = new HashMap<String, Object>();
										cardno.put("info_field", "电卡编号:");
										cardno.put("info_value", card_no);
										tempList.add(cardno);
									}

									HashMap<String, Object> map1 = new HashMap<String, Object>();
									map1.put("info_field", "充值金额:");
									if (!StringUtils.isEmpty(data
											.getString("rcvamt"))) {
										// Example: rcvamt "50" gives amt_real 50.0 and the
										// displayed value "50.0元". realamt, by contrast, is shown
										// as received with 元 appended.
										amt_real = Double.parseDouble(data
												.getString("rcvamt"));
										map1.put("info_value", amt_real + "元");
									} else {
										map1.put("info_value", "");
									}
									tempList.add(map1);

									HashMap<String, Object> map2 = new HashMap<String, Object>();
									map2.put("info_field", "实付金额:");
									if (!StringUtils.isEmpty(data
											.getString("realamt"))) {
										map2.put("info_value",
												data.getString("realamt")
														+ "元");
									} else {
										map2.put("info_value", "");
									}

									tempList.add(map2);

									// Adds a payment-method row only for status "99". Paytype "0"
									// to "5" map to cash, POS, Alipay, WeChat, points redemption
									// and lottery; any other value leaves the row blank.
									if ("99".equals(status)) {
										map2 = new HashMap<String, Object>();
										map2.put("info_field", "支付方式:");
										if ("0".equals(data.getString("paytype"))) {
											map2.put("info_value", "现金");
										} else if ("1".equals(data
												.getString("paytype"))) {
											map2.put("info_value", "POS");
										} else if ("2".equals(data
												.getString("paytype"))) {
											map2.put("info_value", "支付宝");
										} else if ("3".equals(data
												.getString("paytype"))) {
											map2.put("info_value", "微信");
										} else if ("4".equals(data
												.getString("paytype"))) {
											map2.put("info_value", "积分兑换");
										} else if ("5".equals(data
												.getString("paytype"))) {
											map2.put("info_value", "抽奖");
										} else {
											map2.put("info_value", "");
										}

										tempList.add(map2);
									}

									HashMap<String, Object> map3 = new HashMap<String, Object>();
									map3.put("info_field", "创建时间:");
									map3.put("info_value",
											data.getString("createt"));
									tempList.add(map3);

									HashMap<String, Object> map4 = new HashMap<String, Object>();
									map4.put("info_field", "完成时间:");
									map4.put("info_value",
											data.getString("donet"));
									tempList.add(map4);

									// Status row starts with an empty value, which stays empty for
									// any status other than the three listed.
									map2 = new HashMap<String, Object>();
									map2.put("info_field", "交易状态:");
									map2.put("info_value", "");
									if ("01".equals(status)) {
										map2.put("info_value", "未支付");
									} else if ("02".equals(status)) {
										map2.put("info_value", "已取消");
									} else if ("99".equals(status)) {
										map2.put("info_value", "已支付");
									}
									tempList.add(map2);
								}

								// Row order is pay number, card number (if any), recharge amount,
								// paid amount, payment method (paid orders only), created time,
								// completed time and status.
								msgHandler.obtainMessage(MSG, status)
										.sendToTarget();

							} else {
								msgHandler.obtainMessage(EXCEPTION,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							// Any missing key or malformed body ends up here. Rows already added
							// to tempList are not shown, because MSG is never sent.
							msgHandler.obtainMessage(EXCEPTION, "获取充值信息失败，请重试")
									.sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null)
							dialog.dismiss();

						msgHandler.obtainMessage(EXCEPTION, msg).sendToTarget();
					}
				});

	}

	/**
	 * Takes a View only to match a click-handler signature; the calls in this class pass null.
	 */
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages so no handler case touches the views after the activity is
		// destroyed.
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
