/*
 * Shows the user's charge records as a paged, pull-to-refresh list filled by a POST to the
 * trade-list endpoint. obtainChargeInfo sends a pageNo derived from the start offset. Its callback
 * turns each JSON row into a map of display strings in tempList, advances start, then posts a
 * message whose what is the caller's type and whose obj is the page's row count. The handler
 * appends tempList to chargeList, which the adapter shares, and decides whether more pages may
 * exist and whether the empty view shows. onCreate loads the first page, onRefresh reloads from
 * the start and onLoadMore fetches the next page, while failures surface as toasts through
 * MSG_ERROR.
 */
package com.dralavia.charge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.PullDownListView;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// CHECKSTYLE:OFF

/**
 * description:充电记录
 */
public class ChargeListActivity extends BaseActivity implements
		PullDownListView.OnRefreshListioner {

	/**
	 * Shown only in onCreate for the first load; both onSuccess and onFailure dismiss it.
	 */
	private CustomProgressDialog dialog = null;
	private ListView chargeListView = null;
	private ChargeListAdapter chargeAdapter = null;
	/**
	 * Rows the list displays; the same list object is handed to chargeAdapter, so changes appear
	 * after notifyDataSetChanged, and only the handler adds to or clears it.
	 */
	private ArrayList<HashMap<String, Object>> chargeList = null;

	/**
	 * Number of rows parsed from the latest response; reset to 0 on each success and sent as the
	 * message's obj.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page to request; pageNo is start / limit + 1, so start 20 with limit 10
	 * asks for page 3.
	 */
	private int start = 0;
	/**
	 * Sent as pageSize; a page with at least this many rows keeps load-more enabled.
	 */
	private int limit = 10;
	private PullDownListView mPullDownView;
	/**
	 * Hand-off buffer: the HTTP callback fills it, then the handler appends it to chargeList and
	 * sets it back to null.
	 */
	private ArrayList<HashMap<String, Object>> tempList = null;

	private LinearLayout nodataLL = null;

	private CustomHandler<ChargeListActivity> msgHandler = null;

	/**
	 * Codes for msg.what; the first three are also the type passed to obtainChargeInfo and echoed
	 * back, so the handler knows which kind of request finished.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	private static final int MSG_ERROR = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_list);
		pageName = "ChargeListActivity";
		initHandler();
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);
		mPullDownView = (PullDownListView) findViewById(R.id.card_bind_list);
		mPullDownView.setRefreshListioner(this);
		chargeListView = mPullDownView.mListView;

		chargeList = new ArrayList<HashMap<String, Object>>();
		chargeAdapter = new ChargeListAdapter(this, chargeList,
				R.layout.lvw_charge_item);
		chargeListView.setAdapter(chargeAdapter);

		chargeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Click position 1 maps to chargeList index 0; the id passed on is the JSON row's
				// id field.
				HashMap<String, Object> map = chargeList.get(position - 1);
				Intent intent = new Intent(ChargeListActivity.this,
						ChargeDetailActivity.class);
				intent.putExtra("id", (String) map.get("id"));
				startActivity(intent);
			}
		});

		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		// MSG_ROWNUM marks the initial load, which has no pull-to-refresh or load-more state to
		// end.
		obtainChargeInfo(MSG_ROWNUM);
	}

	private void initHandler() {
		msgHandler = new CustomHandler<ChargeListActivity>(this) {

			@Override
			public void handleMessage(Message msg) {
				// If getReference yields no activity, the message is dropped.
				ChargeListActivity outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
					// Initial load: toggles the empty view and appends the rows without clearing.
					case MSG_ROWNUM:
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							// obj is the boxed rownum posted by onSuccess, so toString gives its
							// decimal digits.
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								// 没有数据
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								// 存在数据
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							// A full page, e.g. 10 rows with limit 10, means another page may
							// exist; fewer rows, including 0, turn load-more off.
							if (rownum >= outer.limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (outer.tempList != null) {
								outer.chargeList.addAll(outer.tempList);
								outer.chargeAdapter.notifyDataSetChanged();
							}
							outer.tempList = null;
						}
						break;

					// Pull-to-refresh: like the initial load but clears the old rows first, so the
					// list holds only the page just fetched.
					case MSG_REFRESH:
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								// 没有数据
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								// 存在数据
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							// Clearing here rather than in onRefresh keeps the old rows visible
							// until the new page has arrived.
							outer.chargeList.clear();
							mPullDownView.onRefreshComplete();
							if (rownum >= outer.limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (outer.tempList != null) {
								outer.chargeList.addAll(outer.tempList);
								outer.chargeAdapter.notifyDataSetChanged();
							}
							outer.tempList = null;
						}
						break;

					// Load-more: appends without touching the empty view, so an empty later page
					// leaves the earlier rows shown.
					case MSG_MORE:
						if (msg.obj != null) {
							int rownum = Integer.parseInt(msg.obj.toString());
							mPullDownView.onLoadMoreComplete();
							if (rownum >= outer.limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (outer.tempList != null) {
								outer.chargeList.addAll(outer.tempList);
								outer.chargeAdapter.notifyDataSetChanged();
							}
							outer.tempList = null;
						}
						break;

					// Error text becomes a toast; chargeList is left unchanged.
					case MSG_ERROR:
						if (msg.obj != null) {
							UIHelper.ToastMessage(outer, msg.obj.toString());
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}

	/**
	 * Requests the page at start and, on success, posts a message of the given type; start only
	 * advances when the server's rowCount is above it.
	 */
	public void obtainChargeInfo(final int type) {
		// 用来请求服务器
		NetParams params = new NetParams();
		int pageNo = (start / limit) + 1;
		params.addBodyParameter("pageNo", pageNo + "");
		params.addBodyParameter("pageSize", limit + "");

		HttpUtils http = new HttpUtils();
		// 使用配置类中定义好的cookie
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/trade/tradelist", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// 开始连接时回调用
			}

			/***
			 * total 数据总数 current 现在收到的数据. isUploading true代表是上传, 否则是下载
			 */
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// 在文件传输的时候一直调用，
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null) {
					dialog.dismiss();
				}
				String msg = responseInfo.result;
				// Reset first, so a response without a usable rowCount reports 0 rows with an
				// empty tempList.
				rownum = 0;
				tempList = new ArrayList<HashMap<String, Object>>();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					// Any success value other than the string true is an error: its message is
					// toasted, both pull states end, and no type message is sent, so the list
					// stays as it is.
					if (!"true".equals(success)) {
						msgHandler.obtainMessage(MSG_ERROR,
								jsonObject.getString("message")).sendToTarget();
						// 失败时也结束下拉刷新/加载更多，列表照旧
						mPullDownView.onRefreshComplete();
						mPullDownView.onLoadMoreComplete();
						return;
					} else {
						if (jsonObject.has("rowCount")) {
							String rowCount = jsonObject.getString("rowCount");
							if (rowCount == null || rowCount.equals("")) {
								// 如果rowCount不存在与不合法 不处理
							} else {
								// Worked case, limit 10 and rowCount 25: start goes 0, 10, 20, 30
								// over three pages; on a fourth request 30 ≥ 25, so start is
								// clamped to 25, no rows are parsed and rownum stays 0, which
								// turns load-more off.
								if (start >= new Integer(rowCount)) {
									start = new Integer(rowCount);
								} else {
									start = start + limit;
									JSONArray ja = jsonObject
											.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										for (int i = 0; i < ja.length(); i++) {
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("id", StringUtils.getString(
													ja.getJSONObject(i), "id"));
											map.put("addr",
													StringUtils.getString(
															ja.getJSONObject(i),
															"addr"));
											map.put("cardno",
													StringUtils.getString(
															ja.getJSONObject(i),
															"cardno"));
											// stakeno, tradeno, total and amt are stored with
											// their display labels already prefixed, so the
											// adapter sets them as they are.
											map.put("stakeno", "充电桩："
													+ StringUtils.getString(
															ja.getJSONObject(i),
															"stakeno"));
											map.put("tradeno", "流水号："
													+ StringUtils.getString(
															ja.getJSONObject(i),
															"tradeno"));
											String power = StringUtils
													.getString(
															ja.getJSONObject(i),
															"power");
											// An empty power or amt shows a fixed 0.00; otherwise
											// formatDec formats the raw value.
											if (StringUtils.isEmpty(power)) {
												map.put("total", "总电量：0.00度");
											} else {
												map.put("total", "总电量："
														+ StringUtils
																.formatDec(power)
														+ "度");
											}
											String amt = StringUtils
													.getString(
															ja.getJSONObject(i),
															"amt");
											if (StringUtils.isEmpty(amt)) {
												map.put("amt", "金额："
														+ "0.00元");
											} else {
												map.put("amt", "金额："
														+ StringUtils
																.formatDec(amt)
														+ "元");
											}
											map.put("time1",
													StringUtils.getString(
															ja.getJSONObject(i),
															"starttime"));
											map.put("time2",
													StringUtils.getString(
															ja.getJSONObject(i),
															"endtime"));
											// ispay codes 01, 02 and 99 map to unpaid, cancelled
											// and paid; any other code leaves no ispay key in the
											// map.
											if ("01".equals(StringUtils
													.getString(ja
															.getJSONObject(i),
															"ispay"))) {
												map.put("ispay", "未支付");
											} else if ("02".equals(StringUtils
													.getString(ja
															.getJSONObject(i),
															"ispay"))) {
												map.put("ispay", "已取消");
											} else if ("99".equals(StringUtils
													.getString(ja
															.getJSONObject(i),
															"ispay"))) {
												map.put("ispay", "已支付");
											}
											tempList.add(map);
										}
										// rownum is this page's size, not the total rowCount.
										rownum = ja.length();
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that fails JSON parsing gets a fixed message and ends both pull
					// states, keeping the current rows.
					msgHandler.obtainMessage(MSG_ERROR, "获取充电信息失败，请重试")
							.sendToTarget();
					// 失败时也结束下拉刷新/加载更多，列表照旧
					mPullDownView.onRefreshComplete();
					mPullDownView.onLoadMoreComplete();
					return;
				}
				// 请求完成后根据type发送消息
				msgHandler.obtainMessage(type, rownum).sendToTarget();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// msg is the HTTP library's failure text and goes straight to the toast.
				msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
				// 失败时也结束下拉刷新/加载更多，列表照旧
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}

		});
	}

	@Override
	public void onRefresh() {
		// Rewinding start to 0 makes the request ask for page 1.
		start = 0;
		obtainChargeInfo(MSG_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Uses start as the last successful response left it, so this fetches the page after the
		// last one loaded.
		obtainChargeInfo(MSG_MORE);
	}

	// 返回
	public void backBtn(View view) {
		// Drops this activity from the application's activity list before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

}
