/*
 * Shows a paged list of card numbers fetched from the server, with pull-down refresh and
 * load-more. Each fetch posts pageNo and pageSize derived from start and limit. The response
 * callback parses one page into tempList, advances start, and posts a message whose type names the
 * kind of fetch and whose payload is the page's row count. The handler then toggles the no-data
 * view, decides whether more pages remain, and appends tempList to cardList, which backs the
 * adapter. Refresh resets start to 0 and clears the list before appending, while load-more keeps
 * the existing rows.
 */
package com.dralavia.charge;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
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
 * 充值->卡充值
 */
public class ChargeCardActivity extends BaseActivity implements
		PullDownListView.OnRefreshListioner {
	/**
	 * Message types; the first three also serve as the type passed to fetchCardInfo, so each reply
	 * goes back to the handler branch that matches how the fetch started.
	 */
	private final static int MSG_ROWNUM = 0;
	private final static int MSG_REFRESH = 1;
	private final static int MSG_MORE = 2;
	private final static int MSG_ERROR = 99;
	private CustomProgressDialog dialog = null; // 进度对话框
	private PullDownListView mPullDownView;
	private ListView cardListView = null;
	private SimpleAdapter cardAdapter = null;

	/**
	 * Entry count of the most recently parsed page, reset to 0 before each parse and sent as the
	 * reply's payload.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page to request; advanced by limit after each page that still lies before
	 * rowCount, and reset to 0 by onRefresh.
	 */
	private int start = 0;
	private int limit = 10;

	private LinearLayout nodataLL = null;
	private ArrayList<HashMap<String, Object>> cardList;
	/**
	 * Page parsed by the response callback and consumed by the handler, which appends it to
	 * cardList and then sets it back to null.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	private CustomHandler<ChargeCardActivity> msgHandler = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_card_list);
		pageName = "ChargeCardActivity";
		initHandler();
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);

		mPullDownView = (PullDownListView) findViewById(R.id.card_bind_list);
		// 设置更新监听
		mPullDownView.setRefreshListioner(this);
		cardListView = mPullDownView.mListView;
		cardList = new ArrayList<HashMap<String, Object>>();
		// Map keys shown by each row: cardno goes to the card number view and money to the fee
		// view.
		String[] from = new String[]{"cardno","money"};
		cardAdapter = new SimpleAdapter(this, cardList, R.layout.lvw_charge_card_item,
				from, new int[] {R.id.txt_card_no, R.id.txt_card_fee});
		cardListView.setAdapter(cardAdapter);

		// 进度对话框
		dialog = CustomProgressDialog.createDialog(ChargeCardActivity.this);
		dialog.setMessage("请稍后……");
		dialog.show();

		// The first load uses MSG_ROWNUM, which appends to the list without clearing it.
		fetchCardInfo(MSG_ROWNUM);
	}

	/**
	 * Handler生成方法
	 */
	private void initHandler() {
		msgHandler = new CustomHandler<ChargeCardActivity>(this) {

			@Override
			public void handleMessage(android.os.Message msg) {
				// Messages that arrive once the referenced activity is null are dropped.
				ChargeCardActivity thisView = getReference().get();

				if (thisView != null) {
					switch (msg.what) {
					case MSG_ROWNUM:

						if (msg.obj != null) {
							if (!StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj
										.toString());

								// A page with no rows hides the list and shows the no-data layout.
								if (rownum <= 0) {
									nodataLL.setVisibility(View.VISIBLE);
									mPullDownView.setVisibility(View.GONE);
								} else {
									nodataLL.setVisibility(View.GONE);
									mPullDownView.setVisibility(View.VISIBLE);
								}

								// A full page (rownum equal to limit, 10) means more may follow,
								// so load-more stays on; a short page, such as 4 rows, turns it
								// off.
								if (rownum >= limit) {
									mPullDownView.setMore(true);
								} else {
									mPullDownView.setMore(false);
								}
								// 添加并且显示
								if (null != tempList) {
									thisView.cardList.addAll(tempList);
									// 通知listView刷新
									thisView.cardAdapter
											.notifyDataSetChanged();
								}
								// Cleared so the same page cannot be appended twice by a later
								// message.
								tempList = null;
							}
						}
						break;
					case MSG_REFRESH:

						if (msg.obj != null) {
							if (!StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj
										.toString());

								if (rownum <= 0) {
									nodataLL.setVisibility(View.VISIBLE);
									mPullDownView.setVisibility(View.GONE);
								} else {
									nodataLL.setVisibility(View.GONE);
									mPullDownView.setVisibility(View.VISIBLE);
								}

								// 清除掉之前所有内容
								thisView.cardList.clear();
								// The list was cleared just above, so the fresh first page
								// replaces the old rows; the refresh indicator is then stopped.
								mPullDownView.onRefreshComplete();

								if (rownum >= limit) {
									mPullDownView.setMore(true);
								} else {
									mPullDownView.setMore(false);
								}
								// 添加并且显示
								if (null != tempList) {
									thisView.cardList.addAll(tempList);
									// 通知listView刷新
									thisView.cardAdapter
											.notifyDataSetChanged();
								}
								tempList = null;
							}
						}
						break;
					// Load-more only extends the list and leaves the no-data view as it is, even
					// when the page has no rows.
					case MSG_MORE:

						if (msg.obj != null) {
							int rownum = Integer.parseInt(msg.obj.toString());

							mPullDownView.onLoadMoreComplete();

							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							// 添加并且显示
							if (null != tempList) {
								thisView.cardList.addAll(tempList);
								// 通知listView刷新
								thisView.cardAdapter.notifyDataSetChanged();
							}
							tempList = null;

						}

						break;
					case MSG_ERROR:

						if (null != msg.obj) {
							UIHelper.ToastMessage(thisView, msg.obj.toString());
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
	 * 获取电卡信息
	 */
	public void fetchCardInfo(final int type) {
		NetParams params = new NetParams();

		// Page numbers start at 1: start 0 with limit 10 gives page 1, and start 10 gives page 2.
		int pageNo = start / limit + 1;
		params.addBodyParameter("pageNo", pageNo + "");
		params.addBodyParameter("pageSize", limit + "");

		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/user/cardinfo",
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
						if (dialog != null) {
							dialog.dismiss();
						}
						final String msg = responseInfo.result;

						// 初始化总比数目
						rownum = 0;

						// A fresh list for each response; the handler reads it when the message
						// posted below is processed.
						tempList = new ArrayList<HashMap<String, Object>>();

						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								if (jsonObject.has("rowCount")) {
									String rowCount = jsonObject
											.getString("rowCount");

									if (null != rowCount
											&& !rowCount.equals("")) {
										// 下一页
										if (start >= (new Integer(rowCount))) {
											start = (new Integer(rowCount));
										} else {
											start += limit;

											// 设置数据
											JSONArray ja = jsonObject
													.getJSONArray("data");
											if (null != ja && ja.length() > 0) {
												for (int i = 0; i < ja.length(); i++) {
													HashMap<String, Object> map = new HashMap<String, Object>();
													map.put("id",
															StringUtils
																	.getString(
																			ja.getJSONObject(i),
																			"id"));
													map.put("cardno","No."+StringUtils.getString(ja.getJSONObject(i),"cardno"));
													// The fee column is always left blank.
													map.put("money", "");

													tempList.add(map);
												}

												// 行数目
												rownum = ja.length();
											}
										}
									}
								}
							} else {
								// A server-reported failure shows its message, and the reply below
								// still goes out with rownum 0.
								msgHandler
										.obtainMessage(MSG_ERROR,
												jsonObject.getString("message"))
										.sendToTarget();
							}

						} catch (JSONException e) {
							// Entries parsed before the exception stay in tempList and are
							// appended when the reply is handled.
							msgHandler.obtainMessage(MSG_ERROR, "获取电卡信息失败，请重试！")
									.sendToTarget();
							e.printStackTrace();
						}

						// Sent after any error message, so the handler shows the toast first and
						// then updates the list.
						msgHandler.obtainMessage(type, rownum).sendToTarget();

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.dismiss();
						}

						// No reply of the fetch type is sent here, so the list keeps its rows.
						// Both indicators are stopped because the failed fetch may have been
						// either kind.
						msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
						// 失败时也结束下拉刷新/加载更多，列表照旧
						mPullDownView.onRefreshComplete();
						mPullDownView.onLoadMoreComplete();
					}

				});
	}

	/**
	 * 刷新
	 */
	public void onRefresh() {
		// Restarting from offset 0 makes the next request ask for page 1.
		start = 0;
		fetchCardInfo(MSG_REFRESH);

	}

	/**
	 * 多加载
	 */
	public void onLoadMore() {
		// Uses the current start, which the previous successful page already advanced.
		fetchCardInfo(MSG_MORE);

	}

	/**
	 * 返回上一个界面
	 */
	public void backBtn(View v) {
		// Unregisters from MainApplication before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
