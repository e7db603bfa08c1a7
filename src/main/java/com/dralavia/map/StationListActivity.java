/*
 * Lists charging stations page by page from a POST endpoint, with pull-to-refresh and load-more
 * through PullDownListView. obtainStationInfo sends the page number derived from start and limit.
 * Its callback parses the rows into tempList, advances start, and posts the row count to
 * msgHandler with the message code the caller chose. The handler switches between the list and a
 * no-data view, enables load-more only after a full page, and appends tempList to the adapter's
 * backing list (clearing it first on refresh). Tapping a row opens the detail screen. Coordinates
 * returned by the detail or query screen are passed back to this activity's caller, and the
 * activity finishes.
 */
package com.dralavia.map;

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
 * 充电站/点列表
 */
public class StationListActivity extends BaseActivity implements PullDownListView.OnRefreshListioner {
	
	/**
	 * Shown once in onCreate and dismissed by the first success or failure callback.
	 */
	private CustomProgressDialog dialog = null;
	
	private PullDownListView mPullDownView = null;
	private ListView stationListView = null;
	/**
	 * Number of rows in the last parsed page. The HTTP callback writes it and sends it to the
	 * handler as msg.obj.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page. start/limit+1 gives the page number sent to the server, and each
	 * parsed page advances it by limit.
	 */
	private int start = 0;
	/**
	 * Page size, also used as the threshold: a page with at least this many rows turns load-more
	 * on.
	 */
	private int limit = 10;
	private LinearLayout nodataLL = null;
	
	private double longitude;		//经度
	private double latitude;		//纬度

	private String status;
	private String type;
	private String order;
	
	private ArrayList<HashMap<String, Object>> stationList = null;
	/**
	 * Rows parsed from the latest response, waiting for the handler to append them to stationList.
	 * The handler sets it back to null after each message.
	 */
	private ArrayList<HashMap<String, Object>> tempList = null;
	private SimpleAdapter stationAdapter = null;
	
    /**
     * The first three codes are passed to obtainStationInfo and come back as the message sent on
     * success. MSG_ERROR carries a text to toast.
     */
    private static final int MSG_ROWNUM = 0;
    private static final int MSG_REFRESH = 1;
    private static final int MSG_MORE = 2;
    private static final int MSG_ERROR = 3;
    
    /**
     * Created before any request is sent, because both the HTTP callbacks and onDestroy use it.
     */
    private CustomHandler<StationListActivity> msgHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_station_list);
		pageName = "StationListActivity";
		
		initHandler();
		
		nodataLL = (LinearLayout) this.findViewById(R.id.ll_no_data);
		
		Intent intent = getIntent();
		// Missing extras fall back to 0 for both coordinates, and these values are the reference
		// point for every row's distance.
		this.longitude = intent.getDoubleExtra("lgt", 0);
		this.latitude = intent.getDoubleExtra("lat", 0);
		
		mPullDownView = (PullDownListView) findViewById(R.id.station_list);
		mPullDownView.setRefreshListioner(this);
		// The ListView inside the pull-down view receives the adapter and the click listener.
		stationListView = mPullDownView.mListView;
		
		// 绑定Listview数据
		stationList = new ArrayList<HashMap<String, Object>>();  
		// Keys paired by index with the view ids below. The totalnum and freenum values already
		// carry their label text from parsing.
		String[] from = new String [] {
			"name",
			"addr",
			"totalnum",
			"freenum",
			"distance"
		};
		int[] to = new int []{
			R.id.txt_name,
			R.id.txt_addr,
			R.id.txt_Fee1,
			R.id.txt_Fee2,
			R.id.txt_Fee3
		};
		// The adapter wraps this same stationList instance, so the handler's clear/addAll followed
		// by notifyDataSetChanged is what updates the screen.
		stationAdapter = new SimpleAdapter(this, this.stationList, 
				R.layout.map_station_list_item, from, to);  
		stationListView.setAdapter(stationAdapter);
		
		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is reduced by one, so ListView row 1 reads stationList entry 0.
				// This relies on exactly one row sitting before the data rows.
				HashMap<String, Object> map = stationList.get(position-1);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("id",  (String) map.get("id"));
				bundle.putString("stano", (String) map.get("stano"));
				bundle.putString("name", (String) map.get("name"));
				bundle.putString("lat", (String) map.get("lat"));
				// The row stores the coordinate under "lng", but the detail screen receives it as
				// "lgt".
				bundle.putString("lgt", (String) map.get("lng"));
				bundle.putString("addr", (String) map.get("addr"));
				bundle.putString("distance", (String) map.get("distance"));
				bundle.putString("img", (String) map.get("img"));
				intent.putExtra("bundle", bundle);

				intent.setClass(StationListActivity.this, StationDetailActivity.class);
				// Request code 2 is handled in onActivityResult together with the query screen's
				// code 1.
				startActivityForResult(intent, 2);
			}
		});
		
		// 启动进度条
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		
		// 获取充电站/点信息
		obtainStationInfo(MSG_ROWNUM);
		
	}
	
	private void initHandler() {
		msgHandler = new CustomHandler<StationListActivity>(this) {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive when the reference no longer yields the activity are
				// dropped.
				StationListActivity outer = getReference().get();
				if (outer != null) {
					int rownum = 0;
					switch (msg.what) {
						case MSG_ROWNUM:
							// First-load result. A count of 0 or less hides the list and shows the
							// no-data layout.
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								rownum = Integer.parseInt(msg.obj.toString());
								if (rownum <= 0) {
									nodataLL.setVisibility(View.VISIBLE);
									mPullDownView.setVisibility(View.GONE);
								}
								else {
									nodataLL.setVisibility(View.GONE);
									mPullDownView.setVisibility(View.VISIBLE);
								}
								// A full page may have a successor: with limit 10, a page of 10
								// rows enables load-more while 7 rows disables it.
								if (rownum >= limit) {
									mPullDownView.setMore(true);
								}
								else {
									mPullDownView.setMore(false);
								}
								if (tempList != null) {
									stationList.addAll(tempList);
									stationAdapter.notifyDataSetChanged();
								}
								tempList = null;
							}
							break;
							
						case MSG_REFRESH:
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								rownum = Integer.parseInt(msg.obj.toString());
								if (rownum <= 0) {
									nodataLL.setVisibility(View.VISIBLE);
									mPullDownView.setVisibility(View.GONE);
								}
								else {
									nodataLL.setVisibility(View.GONE);
									mPullDownView.setVisibility(View.VISIBLE);
								}
								// Refresh clears the old rows before appending, so the freshly
								// loaded first page replaces the whole list.
								stationList.clear();
								mPullDownView.onRefreshComplete();
								if (rownum >= limit) {
									mPullDownView.setMore(true);
								}
								else {
									mPullDownView.setMore(false);
								}
								if (tempList != null) {
									stationList.addAll(tempList);
									stationAdapter.notifyDataSetChanged();
								}
								tempList = null;
							}
							break;
							
						case MSG_MORE:
							// Load-more does not toggle the no-data view, so an empty extra page
							// leaves the rows already loaded in place.
							if (msg.obj != null) {
								rownum = Integer.parseInt(msg.obj.toString());
								mPullDownView.onLoadMoreComplete();
								if (rownum >= limit) {
									mPullDownView.setMore(true);
								}
								else {
									mPullDownView.setMore(false);
								}
								if (tempList != null) {
									stationList.addAll(tempList);
									stationAdapter.notifyDataSetChanged();
								}
								tempList = null;
							}
							break;
							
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the query screen (1) and the detail screen (2) can return a chosen location.
		if (requestCode == 1 || requestCode == 2) {
			switch (resultCode) {
				case RESULT_OK:
					// The returned coordinates are forwarded as strings to this activity's caller,
					// and then the activity closes itself.
					String lgt = data.getStringExtra("lgt");
					String lat = data.getStringExtra("lat");
					
					Intent intent = new Intent();
					intent.putExtra("lat", lat);
					intent.putExtra("lgt", lgt);
					setResult(RESULT_OK, intent);
					backBtn(null);
					break;
			}
		}
	}

	/**
	 * 获取充电站/点信息
	 */
	public void obtainStationInfo(final int type) {
		HttpUtils http = new HttpUtils();
		NetParams params = new NetParams();
		// With limit 10, start 0 requests page 1 and start 20 requests page 3.
		int pageNo = start/limit+1;
		params.addBodyParameter("pageNo", pageNo+"");
		params.addBodyParameter("pageSize", limit+"");
		http.send(HttpRequest.HttpMethod.POST,
				AppHelper.HTTPRUL + "f/app/navi/station/list",
				params,
				new RequestCallBack<String>() {
		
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
				// Reset for each response, so an empty or unparsed result reaches the handler as 0
				// rows with an empty tempList.
				rownum = 0;
				tempList = new ArrayList<HashMap<String, Object>>();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						if (jsonObject.has("rowCount")) {
							String rowCount = jsonObject.getString("rowCount");
							if (rowCount != null && !rowCount.equals("")) {
								// Past the end, start is clamped and no rows are parsed. For
								// example, with rowCount 25 and start 30, start becomes 25 and
								// rownum stays 0, so load-more turns off.
								if (start >= new Integer(rowCount)) {
									start = new Integer(rowCount);
								}
								else {
									start += limit;
									JSONArray ja = jsonObject.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										for (int i = 0; i < ja.length(); i++) {
											HashMap<String, Object> map1 = new HashMap<String, Object>();
											map1.put("id", StringUtils.getString(ja.getJSONObject(i), "id"));
											map1.put("stano", StringUtils.getString(ja.getJSONObject(i), "stano"));
											map1.put("img", StringUtils.getString(ja.getJSONObject(i), "img"));
											map1.put("name", StringUtils.getString(ja.getJSONObject(i), "name"));
											map1.put("addr", StringUtils.getString(ja.getJSONObject(i), "addr"));
											map1.put("lng", StringUtils.getString(ja.getJSONObject(i), "lng"));
											map1.put("lat", StringUtils.getString(ja.getJSONObject(i), "lat"));
											if("".equals(StringUtils.getString(ja.getJSONObject(i), "totalnum"))) {
												map1.put("totalnum", "电桩总数：0");
											}
											else {
												map1.put("totalnum", "电桩总数：" + StringUtils.getString(ja.getJSONObject(i), "totalnum"));
											}
											if("".equals(StringUtils.getString(ja.getJSONObject(i), "freenum"))) {
												map1.put("freenum", "空闲桩数：0");
											}
											else {
												map1.put("freenum", "空闲桩数："+StringUtils.getString(ja.getJSONObject(i), "freenum"));
											}
											String lgt = StringUtils.getString(ja.getJSONObject(i), "lng");
											String lat = StringUtils.getString(ja.getJSONObject(i), "lat");
											if (lgt.equals("") || lat.equals("")) {
												map1.put("distance", "");
											}
											else {
												// Fixed offsets are subtracted from the station's
												// latitude and longitude before measuring the
												// distance to the intent's position. The result is
												// formatted through StringUtils.mile2km.
												LatLng start = new LatLng(Double.parseDouble(lat) - 0.006,
														Double.parseDouble(lgt) - 0.0065);
												LatLng end = new LatLng(latitude, longitude);
												map1.put("distance", StringUtils.mile2km(AMapUtils.getDistance(start, end)));
											}
											tempList.add(map1);
										}
										// rownum is the size of this page only, not the running
										// total, which is what the handler's full-page test
										// expects.
										rownum = ja.length();
									}
								}
							}
						}
					}
					else {
						// A response whose success field is not "true" toasts the server's message
						// and ends both refresh and load-more states without touching the list or
						// start.
						msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
						// 失败时也结束下拉刷新/加载更多，列表照旧
						mPullDownView.onRefreshComplete();
						mPullDownView.onLoadMoreComplete();
						return;
					}
				} catch (JSONException e) {
					msgHandler.obtainMessage(MSG_ERROR, "获取充电站/点失败，请重试").sendToTarget();
					e.printStackTrace();
					// 失败时也结束下拉刷新/加载更多，列表照旧
					mPullDownView.onRefreshComplete();
					mPullDownView.onLoadMoreComplete();
					return;
				}
				// The message code is the one the caller passed in (first load, refresh or more),
				// and the row count travels as a boxed int that the handler parses from its text.
				msgHandler.obtainMessage(type, rownum).sendToTarget();
			}
		
			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				if (dialog != null) {
					dialog.dismiss();
				}
				// The failure text from the HTTP layer is toasted as is, and both pull states are
				// closed so the gestures can be used again.
				msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
				// 失败时也结束下拉刷新/加载更多，列表照旧
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}
		
		});
	}
	
	@Override
	public void onRefresh() {
		// Refresh restarts from page 1. The handler clears stationList when the result arrives,
		// not here.
		start = 0;
		// 获取充电站/点信息
		obtainStationInfo(MSG_REFRESH);
	}
	
	/**
	 * Load-more keeps start where the last parsed page left it, so it requests the next page.
	 */
	@Override
	public void onLoadMore() {
		// 获取充电站/点信息
		obtainStationInfo(MSG_MORE);
	}
	
	public void queryStation(View view) {
		Intent intent = new Intent();
		intent.putExtra("lgt", this.longitude);
		intent.putExtra("lat", this.latitude);
		intent.setClass(StationListActivity.this, StationQueryActivity.class);
		// Request code 1 lets onActivityResult forward a location chosen on the query screen.
		startActivityForResult(intent, 1);
	}
	
	public void backBtn(View view) {
		// The activity is removed from the application's activity registry before finishing.
		MainApplication.getInstance().removeActivity(this);
        finish();
    }
	
	@Override
	protected void onDestroy() {
		// Pending handler messages are dropped so no queued message updates views after the
		// activity is destroyed.
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
