/*
 * Shows one charging station's details, passed in as a Bundle under the intent extra "bundle", and
 * a paged list of its stakes, and lets the user add or remove the station as a favorite. Each
 * network callback parses JSON into tempList and the fields start, rownum and isFav, then posts a
 * message to msgHandler, which merges tempList into stakeList and updates the views.
 * obtainStationCount runs once from onCreate and loads both the statistics and the first page of
 * stakes. Pull-to-refresh and load-more then go through obtainStationStake, which echoes
 * MSG_REFRESH or MSG_MORE back to the handler.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.map.StakeDetailActivity;
import com.dralavia.map.StationDetailAdapter;
import com.dralavia.utils.ListViewUtil;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.PullDownListView;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 函数介绍 收藏充电站/点详细页面Activity
 *
 */
public class FavoriteDetailActivity extends BaseActivity implements PullDownListView.OnRefreshListioner{
	
	private PullDownListView mPullDownView;// 自定义可下拉刷新的列表
	private CustomProgressDialog dialog = null;
	private ListView stakeListView = null;
	/**
	 * Backing list of stakeAdapter; only msgHandler appends to it or clears it, and row clicks
	 * index into it.
	 */
	private ArrayList<HashMap<String, Object>> stakeList;
	/**
	 * Rows parsed from the latest response, waiting to be merged; the handler appends them to
	 * stakeList and then sets this to null so they are not added twice.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	private StationDetailAdapter stakeAdapter = null;
	/**
	 * Row count of the latest response, reset to 0 before each parse; it is sent to the handler,
	 * where 0 shows the no-data view.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page to fetch; obtainStationStake turns it into pageNo = start / limit +
	 * 1, so 0 gives page 1 and 10 gives page 2.
	 */
	private int start = 0;
	/**
	 * Page size; a response with fewer rows than this turns off load-more.
	 */
	private int limit = 10;
	private Bundle bundle;
	private LinearLayout nodataLL = null;
		
	// 是否收藏了
	private boolean isFav = false;
	/**
	 * Blocks a second favorite request while one is pending; every callback path of magFav clears
	 * it.
	 */
	private boolean isRunning = false;
	private ImageView favImg = null;
	private ImageView statImg = null;
	private TextView statName = null;
	private ScrollView scrollView = null;
	/**
	 * Overwritten on each magFav call with the save or delete endpoint.
	 */
	private String urlStr = AppHelper.HTTPRUL+"a/app/usr/fav/save";
	
	/**
	 * Message codes for msgHandler; MSG_REFRESH and MSG_MORE are passed to obtainStationStake as
	 * its type and posted back unchanged.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	private static final int MSG_DATA = 3;
	private static final int MSG_FAV = 4;
	private static final int MSG_ERROR = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_station_detail); // 将界面选到map_station_detail.xml
		pageName = "FavoriteDetailActivity";
		
		// 接收地图点详细；收藏点数据
		bundle = getIntent().getBundleExtra("bundle");
		initView(bundle);
        
		// 充电桩数据展示
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);
		mPullDownView = (PullDownListView) findViewById(R.id.ll_station_stake);
		mPullDownView.setRefreshListioner(this);
		stakeListView = mPullDownView.mListView;
		stakeList = new ArrayList<HashMap<String, Object>>();
		
		// 数据赋值
		String[] names = new String[] { "num", "stakeno", "name", "free","type","order","praise" };
		stakeAdapter = new StationDetailAdapter(this,
				stakeList, R.layout.map_station_detail_item, names,
				new int[] { R.id.txt_stake_num, R.id.txt_stake_code,
						R.id.txt_stake_name, R.id.txt_stake_free,
						R.id.txt_stake_type,R.id.txt_stake_order,
						R.id.txt_stake_goodview });
		stakeListView.setAdapter(stakeAdapter);
		
		stakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is shifted by one, so position 1 maps to the first entry of
				// stakeList.
				HashMap<String, Object> map = stakeList.get(position-1);
				Intent intent = new Intent();
				// The stake number is sent wrapped in '#' characters as the "result" extra.
				intent.putExtra("result", "#"+map.get("stakeno")+"#");
				intent.setClass(FavoriteDetailActivity.this, StakeDetailActivity.class);
				startActivity(intent); 
			}
			
		});
		
		// 获取该充电站统计数
		obtainStationCount();
	}
	
	/**
	 * 
	 * 方法简介:   初始化控件数据
	 */
	@SuppressWarnings("deprecation")
	public void initView(Bundle bundle) {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		// 收藏
		favImg = (ImageView) findViewById(R.id.img_fav);
		// 充电站名
		statName = (TextView) findViewById(R.id.txt_station_name);
		statName.setText(bundle.getString("name"));
		// 充电站照片
		statImg = (ImageView) findViewById(R.id.img_station_url);
		// A non-empty image path is loaded from the server base URL, resized to 150x100, with the
		// station icon shown on error; an empty path shows the icon directly.
		if (!StringUtils.isEmpty(bundle.getString("img"))) {
			Picasso.with(this)
					.load(AppHelper.HTTPRUL + bundle.getString("img"))
					.resize(150, 100).error(
							R.drawable.icon_em_station).into(statImg);
		} else {
			statImg.setImageResource(R.drawable.icon_em_station);
		}
		
		// 充电站基础信息
		TextView name = (TextView) findViewById(R.id.txt_stat_name);
		// Each info line is the bundle value behind a fixed label; a missing key yields the text
		// "null" after the label.
		name.setText("站　名："+bundle.getString("name"));
		TextView distance = (TextView) findViewById(R.id.txt_stat_distance);
		distance.setText("距　离："+bundle.getString("distance"));
		TextView addr = (TextView) findViewById(R.id.txt_stat_addr);
		addr.setText("地　址："+bundle.getString("addr"));
	}
	
	/**
	 * 
	 * 方法简介:   显示该充电点/站统计信息
	 */
	public void obtainStationCount() {
		// Without a station id no request is sent and only an error toast appears.
		if(StringUtils.isEmpty(bundle.getString("id"))) {
			msgHandler.obtainMessage(MSG_ERROR, "请首先选择充电站/点！").sendToTarget();
		}else{
			// 封装参数
			NetParams params = new NetParams();
			params.addBodyParameter("sid", bundle.getString("id"));
			// 传递参数及后继处理
			HttpUtils http = new HttpUtils();
			// Sharing the app cookie store lets the request carry the current session.
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/station/count", params,
				new RequestCallBack<String>() {
					
					@Override
					public void onStart() {
						// The dialog is stored in a field so that both this request's callbacks
						// and obtainStationStake's can dismiss it.
						dialog = CustomProgressDialog.createDialog(FavoriteDetailActivity.this);
						dialog.setMessage("请稍后……");
						dialog.show();
					}
					
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 请求成功,关闭对话框
						if (dialog != null) {
							dialog.dismiss();
						}
						
						// Both fields are reset before parsing, so a failed parse leaves no stale
						// rows for the handler.
						rownum = 0;
						tempList = new ArrayList<HashMap<String, Object>>();
												
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								
								// 验证该充电站是否已被收藏
								String fav = jsonObject.getString("fav");
								// This only ever sets the flag to true; a "false" reply leaves any
								// earlier value.
								if("true".equals(fav)){isFav = true;}
								
								// 填充充电站数据
								msgHandler.obtainMessage(MSG_DATA,jsonObject.getJSONObject("status")).sendToTarget();
								
								// 判断条数限制
								if (jsonObject.has("rowCount")) {
									String rowCount = jsonObject.getString("rowCount");
									if (!StringUtils.isEmpty(rowCount)) {
										if (start >= new Integer(rowCount)) {
											start = new Integer(rowCount);
										} else {
											start = start + limit;
										}
									}
								}
								
								// 获取充电桩数据
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								if (jsonArray != null && jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										HashMap<String, Object> mapTemp = new HashMap<String, Object>();
										mapTemp.put("id",StringUtils.getString(jsonArray.getJSONObject(i),"id"));
										// Numbering is 1-based within this first page.
										mapTemp.put("num", i + 1);
										mapTemp.put("stakeno",StringUtils.getString(jsonArray.getJSONObject(i),"stakeno"));
										mapTemp.put("name","名称："+StringUtils.getString(jsonArray.getJSONObject(i),"name"));
										mapTemp.put("free",StringUtils.getString(jsonArray.getJSONObject(i),"isfree"));
										mapTemp.put("type",StringUtils.getString(jsonArray.getJSONObject(i),"type"));
										mapTemp.put("order",StringUtils.getString(jsonArray.getJSONObject(i),"order"));
										mapTemp.put("praise",StringUtils.getString(jsonArray.getJSONObject(i),"praise"));
										tempList.add(mapTemp);
									}
									rownum = jsonArray.length();
								}
								// Always posted on success, even with no rows, so the handler can
								// show the no-data view.
								msgHandler.obtainMessage(MSG_ROWNUM, Integer.valueOf(rownum)).sendToTarget();
							}else{
								msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
							}
						} catch (JSONException e) {
							msgHandler.obtainMessage(MSG_ERROR, "获取充电站/点信息失败，请重试！").sendToTarget();
							e.printStackTrace();
						}														
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						// 响应失败,关闭对话框
						if (dialog != null) {
							dialog.dismiss();
						}
						msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
					}
				});
		}
	}
	/**
	 * 
	 * 方法简介:   获取充电桩列表中信息
	 */	
	public void obtainStationStake(int type) {
		// 封装参数
		NetParams params = new NetParams();
		// pageNo is taken from start before the response moves start forward, e.g. start 10 with
		// limit 10 requests page 2.
		int pageNo = this.start / this.limit + 1;
		params.addBodyParameter("sid", bundle.getString("id"));
		params.addBodyParameter("pageNo", pageNo+"");
		params.addBodyParameter("pageSize", this.limit+"");
		// 传递参数及后继处理
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/station/stake", params,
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
					// 请求成功,关闭对话框
					if (dialog != null) {
						dialog.dismiss();
					}
					
					rownum = 0;
					tempList = new ArrayList<HashMap<String, Object>>();
											
					String msg = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							if (jsonObject.has("rowCount")) {
								String rowCount = jsonObject.getString("rowCount");
								if (rowCount != null && !rowCount.equals("")) {
									// Once start reaches rowCount the page is not parsed and
									// rownum stays 0. For example, with rowCount 25, load-more
									// requests page 2 (start 10 to 20) and page 3 (20 to 30), then
									// page 4 with start reset to 25 and no rows.
									if (start >= new Integer(rowCount)) {
										start = new Integer(rowCount);
									} else {
										start = start + limit;
										JSONArray ja = jsonObject.getJSONArray("data");
										if (ja != null && ja.length() > 0) {
											int num = stakeList.size();
											for (int i = 0; i < ja.length(); i++) {
												HashMap<String, Object> mapTemp = new HashMap<String, Object>();
												mapTemp.put("id",StringUtils.getString(ja.getJSONObject(i),"id"));
												// Numbers continue from the rows stakeList already
												// holds, e.g. 10 shown gives 11 to 20.
												mapTemp.put("num", num+i+1);
												mapTemp.put("stakeno",StringUtils.getString(ja.getJSONObject(i),"stakeno"));
												mapTemp.put("name","名称："+StringUtils.getString(ja.getJSONObject(i),"name"));
												mapTemp.put("free",StringUtils.getString(ja.getJSONObject(i),"isfree"));
												mapTemp.put("type",StringUtils.getString(ja.getJSONObject(i),"type"));
												mapTemp.put("order",StringUtils.getString(ja.getJSONObject(i),"order"));
												mapTemp.put("praise",StringUtils.getString(ja.getJSONObject(i),"praise"));
												tempList.add(mapTemp);
											}
											rownum = ja.length();
										}
									}
								}
							}
						}else{
							msgHandler.obtainMessage(MSG_ERROR,jsonObject.getString("message")).sendToTarget();
							// 失败时也结束下拉刷新/加载更多，列表照旧
							mPullDownView.onRefreshComplete();
							mPullDownView.onLoadMoreComplete();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msgHandler.obtainMessage(MSG_ERROR, "获取充电桩信息失败，请重试！").sendToTarget();
						// 失败时也结束下拉刷新/加载更多，列表照旧
						mPullDownView.onRefreshComplete();
						mPullDownView.onLoadMoreComplete();
						return;
					}
					// Only reached after a successful parse, possibly with rownum 0.
					msgHandler.obtainMessage(type, Integer.valueOf(rownum)).sendToTarget();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// 响应失败,关闭对话框
					if (dialog != null) {
						dialog.dismiss();
					}
					msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
					// 失败时也结束下拉刷新/加载更多，列表照旧
					mPullDownView.onRefreshComplete();
					mPullDownView.onLoadMoreComplete();
				}
			});
	}	
	/**
	 * 
	 * 方法简介:   Handler处理获取数据
	 */
	@SuppressLint("HandlerLeak")
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Shadows the field of the same name; the value comes only from msg.obj.
			int rownum;
			switch (msg.what) {
			/***  处理刷新数据集合数量***/
			case MSG_ROWNUM:
				if (msg.obj == null || StringUtils.isEmpty(msg.obj.toString())) {
					return;
				}
				rownum = Integer.parseInt(msg.obj.toString());
				if (rownum <= 0) {
					nodataLL.setVisibility(View.VISIBLE);
					mPullDownView.setVisibility(View.GONE);
				} else {
					nodataLL.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
				}
				// A full page (e.g. 10 of 10) keeps load-more on; a short page (e.g. 7) turns it
				// off.
				if (rownum >= limit) {
					mPullDownView.setMore(true); // 是否显示加载更多
				} else {
					mPullDownView.setMore(false); // 是否显示加载更多
				}
				// 修改适配器的数据，刷新界面
				if (tempList != null) {
					// Appends to the existing rows, resizes the list to fit inside the ScrollView,
					// and scrolls back to the top.
					stakeList.addAll(tempList);
					stakeAdapter.notifyDataSetChanged();
					new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
					scrollView.smoothScrollTo(0, 0);
				}
				tempList = null;
				break;
				
			/*** 处理下拉刷新数据集合数量 ***/
			case MSG_REFRESH:
				if (msg.obj == null || StringUtils.isEmpty(msg.obj.toString())) {
					return;
				}
				rownum = Integer.parseInt(msg.obj.toString());
				if (rownum <= 0) {
					nodataLL.setVisibility(View.VISIBLE);
					mPullDownView.setVisibility(View.GONE);
				} else {
					nodataLL.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
				}
				// 清空原数据
				stakeList.clear();
				// 结束下拉刷新状态
				mPullDownView.onRefreshComplete();
				if (rownum >= limit) {
					mPullDownView.setMore(true); // 是否显示加载更多
				} else {
					mPullDownView.setMore(false); // 是否显示加载更多
				}
				// 修改适配器的数据，刷新界面
				if (tempList != null) {
					stakeList.addAll(tempList);
					stakeAdapter.notifyDataSetChanged();
					new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
				}
				tempList = null;
				break;

			/*** 处理加载更多数据集合数量 ***/
			case MSG_MORE:
				// Unlike the other list cases, load-more leaves the no-data view and list
				// visibility unchanged.
				if (msg.obj != null) {
					rownum = Integer.parseInt(msg.obj.toString());
					mPullDownView.onLoadMoreComplete();
					if (rownum >= limit) {
						mPullDownView.setMore(true); // 是否显示加载更多
					} else {
						mPullDownView.setMore(false); // 是否显示加载更多
					}
					// 修改适配器的数据，刷新界面
					if (tempList != null) {
						stakeList.addAll(tempList);
						stakeAdapter.notifyDataSetChanged();
						new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
					}
					tempList = null;
				}
				break;
				
			case MSG_DATA:
				// 判断收藏状态
				if(isFav){
					favImg.setImageResource(R.drawable.station_favorite_sel);
				}else{
					favImg.setImageResource(R.drawable.station_favorite_nor);
				}
				
				// 设置标题栏充电桩统计数
				if (msg.obj != null ) {
					JSONObject json;
					try {
						json = (JSONObject) msg.obj;
						// Reads total, kfree/ktotal and mfree/mtotal as ints; a missing key
						// throws, is logged, and leaves the later views unchanged.
						if(json != null && json.has("total")){
							TextView total = (TextView) FavoriteDetailActivity.this.findViewById(R.id.txt_stake_total);
							total.setText("充电终端(" + json.getInt("total") + ")");
							TextView quick_sta = (TextView) FavoriteDetailActivity.this.findViewById(R.id.txt_quick_sta);
							String quickStr = "空闲" + json.getInt("kfree") + " / 总数" + json.getInt("ktotal");
							quick_sta.setText(quickStr);
							TextView slow_sta = (TextView) FavoriteDetailActivity.this.findViewById(R.id.txt_slow_sta);
							String slowStr = "空闲" + json.getInt("mfree") + " / 总数" + json.getInt("mtotal");
							slow_sta.setText(slowStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("evcg", e.getMessage());
					}
				}
				break;
				
			case MSG_FAV:
				// Flips the state only after the server reported success, so the icon matches the
				// request that was sent.
				if(isFav){
					favImg.setImageResource(R.drawable.station_favorite_nor);
					Toast.makeText(FavoriteDetailActivity.this, "已取消收藏！", Toast.LENGTH_SHORT).show();
					isFav = false;
				}else{
					favImg.setImageResource(R.drawable.station_favorite_sel);
					Toast.makeText(FavoriteDetailActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
					isFav = true;
				}
				break;
				
			case MSG_ERROR:
				if (msg.obj != null) {
					UIHelper.ToastMessage(FavoriteDetailActivity.this, msg.obj.toString());
				}
				break;

			default:
				break;
			}
		}
	};
	/*** 下拉刷新 ***/
	public void onRefresh() {
		// Resetting the offset makes the refresh fetch page 1.
		start = 0;
		obtainStationStake(MSG_REFRESH);
	}
	/*** 加载更多 ***/
	public void onLoadMore() {
		// Uses the offset left by the last successful response.
		obtainStationStake(MSG_MORE);
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	/*** 收藏接口 ***/
	public void magFav(View view){
		if(! isRunning){
			
			isRunning = true;
			
			// The current state picks the endpoint: delete when favorited, save otherwise.
			if(isFav){
				urlStr = AppHelper.HTTPRUL+"a/app/usr/fav/del";
			}else{
				urlStr = AppHelper.HTTPRUL+"a/app/usr/fav/save";
			}

			// 封装参数
			NetParams params = new NetParams();	
			params.addBodyParameter("mstation.id",bundle.getString("id"));

			// 传递参数及后继处理
			HttpUtils http = new HttpUtils();
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, urlStr, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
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
								// isFav itself is flipped in the MSG_FAV handler, not here; a
								// reply without success changes nothing but still releases the
								// guard.
								msgHandler.sendEmptyMessage(MSG_FAV);
							}
							isRunning = false;
						} catch (JSONException e) {
							Log.e("evcg", e.getMessage());
							isRunning = false;
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("evcg", msg);
						isRunning = false;
					}
				});
		}
	}
	
	/*** 显示充电地图定位界面 ***/
	public void locStation(View view){
		// Forwards the same station bundle to the map screen.
		Intent data = new Intent(this,FavMapNaviActivity.class);
		data.putExtra("bundle", bundle);
		startActivity(data);
	}

	/*** 回到上一页 ***/
	public void backBtn(View view){
		// Removes the activity from the application's tracking before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	
}
