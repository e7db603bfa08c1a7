/*
 * Shows the user's deposit records as a paged pull-down list, ten rows per page. Each load POSTs
 * pageNo and pageSize to the account list endpoint. The network callback parses the reply into
 * tempList and the page's row count into rownum, then posts a message whose what is the load type.
 * The handler then merges tempList into rechgList behind the adapter on the main thread. The start
 * offset, tempList and rownum are fields shared between the callback and the handler. Loads run at
 * creation, on pull-down refresh, on load-more and when the detail page returns OK.
 */
package com.dralavia.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

/**
 * 账户充值明细
 */
public class DepositListActivity extends BaseActivity implements PullDownListView.OnRefreshListioner {

	// 数据项查询
	private static final int MSG_ROWNUM = 0;
	/**
	 * These codes double as the type passed to obtainRechgInfo, which is echoed back as msg.what
	 * so the handler knows whether to append, clear first, or finish a load-more.
	 */
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;

	// 错误提示
	private static final int MSG_ERROR = 99;

	private Context context = null;

	// 进度框
	private CustomProgressDialog dialog = null;

	private PullDownListView mPullDownView;
	private ListView rechgListView = null;
	private SimpleAdapter rechgAdapter = null;
	/**
	 * Backing list of the adapter; in the shown code only the handler changes it.
	 */
	private ArrayList<HashMap<String, Object>> rechgList = null;
	/**
	 * Rows parsed from the latest response, rebuilt at the start of each onSuccess, then merged
	 * and nulled by the handler.
	 */
	private ArrayList<HashMap<String, Object>> tempList = null;

	// 行数
	private int rownum = 0;

	// 请求关键参数
	private int start = 0;
	/**
	 * Sent as pageSize and also the threshold for offering load-more: a page of exactly 10 rows
	 * leaves load-more enabled.
	 */
	private int limit = 10;

	// 页面信息提示
	private LinearLayout nodataLL = null;

	// 消息处理机制
	private CustomHandler<DepositListActivity> msgHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_deposit_list);
		pageName = "DepositListActivity";
		context = this;

		initHandler();

		// 页面信息提示
		nodataLL = (LinearLayout)findViewById(R.id.ll_no_data);

		// 充值列表
		mPullDownView = (PullDownListView)findViewById(R.id.list_rechg_list);
		mPullDownView.setRefreshListioner(this);
		rechgListView = mPullDownView.mListView;
		rechgList = new ArrayList<HashMap<String, Object>>();
		String[] from = new String[] {"payno", "realamt", "rcvamt", "time", "status"};
		int[] to = new int[] {R.id.deposit_payno, R.id.deposit_realamt, R.id.deposit_rcvamt, R.id.deposit_time, R.id.deposit_status};
		// Each row map's keys listed in from fill the matching view ids in to, so parsed rows must
		// use these key names.
		rechgAdapter = new SimpleAdapter(this, rechgList, R.layout.lvw_deposit_item, from, to);
		rechgListView.setAdapter(rechgAdapter);

		// 选项监听
		rechgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is one past the index into rechgList, so position 1 opens the
				// first record and its id goes to the detail page.
				HashMap<String, Object> map = rechgList.get(position - 1);
				Intent intent = new Intent(DepositListActivity.this, DepositDetailActivity.class);
				intent.putExtra("id", (String)map.get("id"));
				// Request code 1 is what onActivityResult matches to refresh the list after an OK
				// result.
				startActivityForResult(intent, 1);
			}
		});

		// 进度条
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		// The dialog stays up until the first response, success or failure, dismisses it.
		dialog.show();

		obtainRechgInfo(MSG_ROWNUM);
	}

	/**
	 * 消息处理机制
	 */
	private void initHandler() {
		msgHandler = new CustomHandler<DepositListActivity>(this) {
			@Override
			public void handleMessage(Message msg) {
				// When the outer reference yields null, the message is dropped.
				DepositListActivity outer = getReference().get();
				if (null != outer) {
					switch (msg.what) {
					case MSG_ROWNUM:
						if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
							// msg.obj is the row count of the page just parsed, not the total; 0
							// shows the no-data layout and hides the list.
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							// A full page (10 rows with limit 10) may have a successor, so
							// load-more stays on; 7 rows turns it off.
							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (tempList != null) {
								rechgList.addAll(tempList);
								rechgAdapter.notifyDataSetChanged();
							}
							// Nulling tempList after the merge keeps a later message from adding
							// the same rows twice.
							tempList = null;
						}
						break;
					case MSG_REFRESH:
						if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							// Refresh replaces rather than appends: the old rows are cleared
							// before the new first page is added.
							rechgList.clear();
							mPullDownView.onRefreshComplete();
							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (tempList != null) {
								rechgList.addAll(tempList);
								rechgAdapter.notifyDataSetChanged();
							}
							tempList = null;
						}
						break;
					case MSG_MORE:
						// Load-more leaves the no-data layout alone, so an empty extra page keeps
						// the rows already shown.
						if (msg.obj != null) {
							int rownum = Integer.parseInt(msg.obj.toString());
							mPullDownView.onLoadMoreComplete();
							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (tempList != null) {
								rechgList.addAll(tempList);
								rechgAdapter.notifyDataSetChanged();
							}
							tempList = null;
						}
						break;
					case MSG_ERROR:
						if (msg.obj != null) {
							UIHelper.ToastMessage(outer, msg.obj.toString());
						}
						break;
					}
				}
			}
		};
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据上面发送过去的请求吗来区别,请求码需要在发送之前定义好
		switch (requestCode) {
		case (1):
			// 根据返回的结果码区分处理
			switch (resultCode) {
			case RESULT_OK:
				// Resetting start makes the refresh request page 1 again.
				start=0;
				obtainRechgInfo(MSG_REFRESH);
				break; // break--switch的结束
			default:
				break;// break--switch的结束
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取账户充值记录
	 */
	public void obtainRechgInfo(final int type) {
		NetParams params = new NetParams();
		// 设置分页展示的页码
		int pageNo = (start/limit) + 1;
		params.addBodyParameter("pageNo", pageNo + "");
		params.addBodyParameter("pageSize", limit + "");
		HttpUtils http = new HttpUtils();
		// Uses the cookie store held in HttpCookieStore, shared with other requests.
		http.configCookieStore(HttpCookieStore.cookieStore);

		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/list", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null)
					dialog.dismiss();
				String msg = responseInfo.result;

				// Reset per response so a reply that yields no rows reports 0 to the handler.
				rownum = 0;
				tempList = new ArrayList<HashMap<String, Object>>();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						// 分页显示
						if (jsonObject.has("rowCount")) {
							String rowCount = jsonObject.getString("rowCount");
							if (rowCount != null && !rowCount.equals("")) {
								// Once start reaches rowCount nothing is parsed: with rowCount 25
								// and start 30, start is clamped to 25 and rownum stays 0.
								// Otherwise start advances by one page before the rows are read.
								if (start >= new Integer(rowCount)) {
									start = new Integer(rowCount);
								} else {
									start += limit;

									JSONArray ja = jsonObject.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										for (int i = 0; i < ja.length(); i++) {
											HashMap<String, Object> tmpMap = new HashMap<String, Object>();
											tmpMap.put("id", ja.getJSONObject(i).getString("id"));
											tmpMap.put("payno", ja.getJSONObject(i).getString("payno"));
											tmpMap.put("rcvamt", "充值金额：" + ja.getJSONObject(i).getString("rcvamt") + "元");
											tmpMap.put("realamt", "实付金额：" + ja.getJSONObject(i).getString("realamt") + "元");
											tmpMap.put("time", "交易时间：" + ja.getJSONObject(i).getString("createt"));

											// 01未支付 、02已取消、99已支付
											if ("01".equals(ja.getJSONObject(i).getString("paystatus"))) {
												tmpMap.put("status", "未支付");
											} else if ("02".equals(ja.getJSONObject(i).getString("paystatus"))) {
												tmpMap.put("status", "已取消");
											} else if ("99".equals(ja.getJSONObject(i).getString("paystatus"))) {
												tmpMap.put("status", "已支付");
											} else {
												tmpMap.put("status", "");
											}

											tempList.add(tmpMap);
										}
										// rownum is set only after the whole array has been read.
										rownum = ja.length();
									}
								}
							}
						}
					} else {
						// A success value other than "true" toasts the server's message; the type
						// message below still follows with 0 rows.
						msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					msgHandler.obtainMessage(MSG_ERROR, "获取账户充值信息失败，请重试").sendToTarget();
					e.printStackTrace();
				}

				// Reached after a caught parse error too, so the handler can end the refresh or
				// load-more state.
				msgHandler.obtainMessage(type, rownum).sendToTarget();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialog != null)
					dialog.dismiss();
				// start is not advanced here, so a retry asks for the same page.
				msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
				// 失败时也结束下拉刷新/加载更多，列表照旧
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}
		});
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Refresh restarts from the first page; the handler clears the old rows when the reply
		// arrives.
		start = 0;
		obtainRechgInfo(MSG_REFRESH);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Uses start as left by the last successful response, which already points at the next
		// page.
		obtainRechgInfo(MSG_MORE);
	}

	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	public void backBtn(View view) {
		// Unregisters this page through MainApplication before finishing it.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped so the handler does not touch views after the activity is
		// destroyed.
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
