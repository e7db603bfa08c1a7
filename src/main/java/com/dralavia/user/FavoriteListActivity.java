/*
 * Shows the user's favourite stations as a paged pull-down list, and opens a station's detail
 * screen when a row is tapped. onCreate builds the adapter and starts the first load. Each load
 * posts the page given by start and limit, and parses the returned rows into tempList. It then
 * posts the received row count to msgHandler under the request type. The handler moves tempList
 * into stationList, refreshes the adapter and decides whether more pages can be loaded.
 * Pull-to-refresh resets start to zero, and load-more continues from the current start.
 */
package com.dralavia.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amap.api.maps.model.LatLng;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.map.AMapUtils;
import com.dralavia.map.MapNaviActivity;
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

public class FavoriteListActivity extends BaseActivity implements
		PullDownListView.OnRefreshListioner {

	// 电站列表
	private PullDownListView mPullDownView;
	private CustomProgressDialog dialog = null;
	private ListView stationListView = null;
	/**
	 * Backing list of the SimpleAdapter: each row map holds the raw station fields plus display
	 * strings for the counts and the distance.
	 */
	private ArrayList<HashMap<String, Object>> stationList;
	/**
	 * Rows parsed by the most recent response, waiting for the handler to append them to
	 * stationList; the handler sets it back to null after consuming it.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	private SimpleAdapter stationAdapter = null;
	/**
	 * Message codes: the first three are also the request types passed to obtainStationInfo, so
	 * the response handler knows whether to append, replace or finish a load-more.
	 */
	private final static int MSG_ROWNUM = 0;
	private final static int MSG_REFRESH = 1;
	private final static int MSG_MORE = 2;
	private final static int MSG_ERROR = 99;
	/**
	 * Number of rows parsed from the last response (the length of its data array), not the
	 * server's total.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page to request; it advances by limit after each page that still lies
	 * below the server's rowCount.
	 */
	private int start = 0;
	/**
	 * Page size, and also the threshold: a page with at least this many rows enables load-more.
	 */
	private int limit = 10;
	private LinearLayout nodataLL = null;

	private CustomHandler<FavoriteListActivity> msgHandler = null;

	/**
	 * Current user position copied from MapNaviActivity.locData; both stay 0 when no location is
	 * known, which turns off the distance calculation.
	 */
	private double longitude;
	private double latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_favorite_list);
		pageName = "FavoriteListActivity";

		initHandler();
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);
		mPullDownView = (PullDownListView) findViewById(R.id.station_list);
		mPullDownView.setRefreshListioner(this);
		stationListView = mPullDownView.mListView;
		stationList = new ArrayList<HashMap<String, Object>>();
		// Keys are bound in order to the view ids below, so "totalnum", "freenum" and "distance"
		// fill txt_Fee1, txt_Fee2 and txt_Fee3.
		String[] from = { "name", "addr", "totalnum", "freenum", "distance" };
		stationAdapter = new SimpleAdapter(this, stationList,
				R.layout.map_station_list_item, from, new int[] {
						R.id.txt_name, R.id.txt_addr, R.id.txt_Fee1,
						R.id.txt_Fee2, R.id.txt_Fee3 });
		stationListView.setAdapter(stationAdapter);
		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position is shifted down by one before indexing stationList, so list
				// position 1 maps to stationList[0].
				HashMap<String, Object> map = stationList.get(position - 1);
				// 电站详细信息
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("id", (String) map.get("id"));
				bundle.putString("stano", (String) map.get("stano"));
				bundle.putString("name", (String) map.get("name"));
				bundle.putString("lat", (String) map.get("lat"));
				bundle.putString("lgt", (String) map.get("lgt"));
				bundle.putString("addr", (String) map.get("addr"));
				bundle.putString("distance", (String) map.get("distance"));
				bundle.putString("totalnum", (String) map.get("totalnum"));
				bundle.putString("freenum", (String) map.get("freenum"));
				bundle.putString("img", (String) map.get("img"));
				// All station fields travel as strings in one nested bundle under the key
				// "bundle".
				intent.putExtra("bundle", bundle);
				intent.setClass(FavoriteListActivity.this,
						FavoriteDetailActivity.class);
				startActivity(intent);
			}
		});
		// 初始化
		initData();
	}

	private void initData() {
		// Location is read once per activity start; a later location change does not recompute the
		// distances of rows already loaded.
		LatLng location = MapNaviActivity.locData;
		if (location != null) {
			longitude = location.longitude;
			latitude = location.latitude;
		}
		// 读取数据
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……").show();
		// The first load uses MSG_ROWNUM, which appends rows without clearing the list or ending a
		// refresh animation.
		obtainStationInfo(MSG_ROWNUM);
	}

	private void initHandler() {
		msgHandler = new CustomHandler<FavoriteListActivity>(this) {

			@Override
			public void handleMessage(Message msg) {
				// If the activity has already been released, the message is ignored.
				FavoriteListActivity outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
					case MSG_ROWNUM:
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							// obj is the boxed row count that the response callback posted; zero
							// swaps the list for the no-data layout.
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								outer.nodataLL.setVisibility(View.VISIBLE);
								outer.mPullDownView.setVisibility(View.GONE);
							} else {
								outer.nodataLL.setVisibility(View.GONE);
								outer.mPullDownView.setVisibility(View.VISIBLE);
							}

							// For example, with limit 10: a page of 10 rows turns load-more on,
							// and a page of 7 turns it off.
							if (rownum >= outer.limit) {
								outer.mPullDownView.setMore(true);
							} else {
								outer.mPullDownView.setMore(false);
							}
							if (outer.tempList != null) {
								outer.stationList.addAll(tempList);
								outer.stationAdapter.notifyDataSetChanged();
							}
							tempList = null;
						}
						break;
					case MSG_REFRESH:
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							int rownum = Integer.parseInt(msg.obj.toString());
							if (rownum <= 0) {
								outer.nodataLL.setVisibility(View.VISIBLE);
								outer.mPullDownView.setVisibility(View.GONE);
							} else {
								outer.nodataLL.setVisibility(View.GONE);
								outer.mPullDownView.setVisibility(View.VISIBLE);
							}
							// A refresh replaces the list, so old rows are cleared before the new
							// page is added.
							outer.stationList.clear();
							outer.mPullDownView.onRefreshComplete();
							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (tempList != null) {
								outer.stationList.addAll(tempList);
								outer.stationAdapter.notifyDataSetChanged();
							}
							tempList = null;
						}
						break;
					case MSG_MORE:
						if (msg.obj != null) {
							int rownum = Integer.parseInt(msg.obj.toString());
							// Load-more leaves the empty-view state alone and only ends the footer
							// animation.
							mPullDownView.onLoadMoreComplete();
							if (rownum >= limit) {
								mPullDownView.setMore(true);
							} else {
								mPullDownView.setMore(false);
							}
							if (tempList != null) {
								outer.stationList.addAll(tempList);
								outer.stationAdapter.notifyDataSetChanged();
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

	public void obtainStationInfo(final int type) {
		// 请求参数
		NetParams params = new NetParams();
		// start is a multiple of limit, so this gives pages 1, 2, 3 for start 0, 10, 20.
		int pageNo = start / limit + 1;
		params.addBodyParameter("pageNo", pageNo + "");
		params.addBodyParameter("pageSize", limit + "");
		// 发送数据
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "a/app/usr/fav/list", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if (dialog != null) {
					dialog.dismiss();
				}
				String msg = responseInfo.result;
				// Both are reset before parsing, so a response that yields no rows leads to a
				// count of 0 and an empty tempList.
				rownum = 0;
				tempList = new ArrayList<HashMap<String, Object>>();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						// 获取rowCount总数
						if (jsonObject.has("rowCount")) {
							String rowCount = jsonObject.getString("rowCount");
							if (rowCount != null && !rowCount.equals("")) {
								// Once start reaches the server's rowCount, no rows are read and
								// start is pinned to rowCount. For example, with rowCount 25:
								// pages are requested at start 0, 10 and 20, start then becomes
								// 30, and the next call sets it back to 25 with no rows.
								if (start >= new Integer(rowCount).intValue()) {
									start = new Integer(rowCount).intValue();
								} else {
									// start is advanced before the rows are parsed, so a JSON
									// error later in this block still moves on to the next page.
									start = start + limit;
									JSONArray ja = jsonObject
											.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										for (int i = 0; i < ja.length(); i++) {
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put(
													"id",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"id"));
											map.put(
													"stano",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"stano"));
											map.put(
													"img",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"img"));
											map.put(
													"name",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"name"));
											map.put(
													"addr",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"addr"));
											map.put(
													"lgt",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"lgt"));
											map.put(
													"lat",
													StringUtils
															.getString(
																	ja.getJSONObject(i),
																	"lat"));

											// An empty count field is shown as 0 so the label
											// never ends with a blank.
											if ("".equals(StringUtils
													.getString(
															ja.getJSONObject(i),
															"totalnum"))) {
												map.put("totalnum", "电桩总数：0");
											} else {
												map.put(
														"totalnum",
														"电桩总数："
																+ StringUtils
																		.getString(
																				ja.getJSONObject(i),
																				"totalnum"));
											}

											if ("".equals(StringUtils
													.getString(
															ja.getJSONObject(i),
															"freenum"))) {
												map.put("freenum", "空闲桩数：0");
											} else {
												map.put(
														"freenum",
														"空闲桩数："
																+ StringUtils
																		.getString(
																				ja.getJSONObject(i),
																				"freenum"));
											}
											// 计算距离
											String lgt = StringUtils.getString(
													ja.getJSONObject(i), "lgt");
											String lat = StringUtils.getString(
													ja.getJSONObject(i), "lat");
											// 没有当前位置时不算距离
											if (!lgt.equals("")
													&& !lat.equals("")
													&& (latitude != 0 || longitude != 0)) {
												// 电站坐标先做偏移校正
												LatLng p1 = new LatLng(
														Double.parseDouble(lat) - 0.0060,
														Double.parseDouble(lgt) - 0.0065);
												// Distance is measured only when the station has
												// both coordinates and the user has a non-zero
												// position; otherwise the distance column is left
												// empty.
												LatLng p2 = new LatLng(
														latitude, longitude);

												// AMapUtils.getDistance gives the raw distance
												// between the two points, and StringUtils.mile2km
												// turns it into the display string.
												map.put(
														"distance",
														StringUtils
																.mile2km(AMapUtils
																		.getDistance(p1, p2)));
											} else {
												map.put("distance", "");
											}

											tempList.add(map);
										}
										// Only pages with a non-empty data array set the count;
										// every other path keeps it at 0.
										rownum = ja.length();
									}

								}
							}
						}
					} else {
						// When the server reports failure, the zero count below is still posted,
						// so the list side shows its empty or no-more state as well as the toast.
						msgHandler.obtainMessage(MSG_ERROR,
								jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					msgHandler.obtainMessage(MSG_ERROR, "获取收藏列表出现异常，请重试！")
							.sendToTarget();
					e.printStackTrace();
				}
				// Sent on every success path, even after an error message, so the pending refresh
				// or load-more indicator is always ended.
				msgHandler.obtainMessage(type, rownum).sendToTarget();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// On a network failure, no count message is sent: the list and tempList stay as
				// they were, and both indicators are ended here directly.
				msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
				// 失败时也结束下拉刷新/加载更多，列表照旧
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}
		});
	}

	@Override
	public void onRefresh() {
		// A refresh starts again from page 1; the handler clears the old rows when the answer
		// arrives.
		start = 0;
		obtainStationInfo(MSG_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Load-more requests the page at the start offset left by the last successful response.
		obtainStationInfo(MSG_MORE);
	}

	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages so that no handler case touches this activity's views after it is
		// destroyed.
		msgHandler.removeCallbacksAndMessages(null);
	}

}
