/*
 * Lists charge records for one card number between two chosen dates, ten per page, in a pull-down
 * list. The search button, pull-to-refresh and load-more each check that the card number is 16
 * digits, then call obtainChargeInfo with MSG_REFRESH or MSG_MORE. That method posts the query
 * and, in its HTTP callback, fills tempList, advances start and sends the same code back through
 * msgHandler with the row count. The handler then clears chargeList (refresh only), appends
 * tempList, switches the no-data panel and load-more state, and sets tempList to null. start,
 * rownum and tempList are the state shared between the request callback and the handler.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.charge.ChargeListAdapter;
import com.dralavia.common.AppHelper;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.user.datepicker.DateDialog;
import com.dralavia.utils.DateUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电记录，每页10条
 * 根据日期和电卡编号查询
 */
public class CardDetailFragment extends Fragment implements PullDownListView.OnRefreshListioner {
	private TextView startDate, endDate, chgSearch;
	/**
	 * All three at 0 means no date has been picked yet, and chgDate then seeds them from today.
	 * Both date fields share them, so either picker opens at the last date chosen in either one.
	 */
	private int year = 0, month = 0, day = 0;
	private EditText cardNum;
	/**
	 * Created only by the search button, not by pull-to-refresh or load-more; both HTTP callbacks
	 * dismiss it when it is non-null.
	 */
	private CustomProgressDialog dialog = null;

	private PullDownListView mPullDownView;
	// 输出list
	private ListView chargeListView = null;
	private ChargeListAdapter chargeAdapter = null;
	/**
	 * Passed to the adapter; the handler fills this same instance in place and then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> chargeList;
	/**
	 * Rows parsed from the latest reply: onSuccess builds it, and the handler appends it to
	 * chargeList and resets it to null.
	 */
	private ArrayList<HashMap<String, Object>> tempList;

	/**
	 * start is the offset of the next page and limit the page size, so pageNo = start/limit + 1;
	 * rownum is how many rows the last reply held, 0 on any error.
	 */
	private int rownum = 0, start = 0, limit = 10;

	private LinearLayout nodataLL = null;

	private CustomHandler<CardDetailFragment> msgHandler = null;
	/**
	 * MSG_REFRESH and MSG_MORE double as the flag given to obtainChargeInfo, which sends the same
	 * code back so the handler knows whether to replace or append.
	 */
	private final static int MSG_ROWNUM = 0, MSG_REFRESH = 1, MSG_MORE = 2, MSG_ERROR = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_card_stat2, null);
		initView(view);
		initHandler();
		nodataLL = (LinearLayout) view.findViewById(R.id.ll_no_data);
		mPullDownView = (PullDownListView) view.findViewById(R.id.card_bind_list);
		mPullDownView.setRefreshListioner(this);
		chargeListView = mPullDownView.mListView;
		
		// Passed to the adapter; the handler mutates this same instance rather than assigning a
		// new list.
		chargeList = new ArrayList<HashMap<String,Object>>();
		chargeAdapter = new ChargeListAdapter(getActivity(), chargeList, R.layout.lvw_charge_item);
		chargeListView.setAdapter(chargeAdapter);
		return view;
	}

	/**
	 * 显示画面
	 */
	private void initView(View view) {
		startDate = (TextView) view.findViewById(R.id.txt_start_date);
		// Both dates default to today, so a search with untouched fields sends today as both
		// starttime and endtime.
		startDate.setText(DateUtils.getCurrentDate());
		startDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chgDate((TextView) v);
			}
		});
		endDate = (TextView) view.findViewById(R.id.txt_end_date);
		endDate.setText(DateUtils.getCurrentDate());
		endDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chgDate((TextView) v);
			}
		});
		cardNum = (EditText) view.findViewById(R.id.edt_card_num);
		
		chgSearch = (TextView) view.findViewById(R.id.txt_charge_search);
		chgSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked before any request: anything but exactly 16 digits only posts a toast
				// through MSG_ERROR.
				if (!isCardno(cardNum.getText().toString())) {
					msgHandler.obtainMessage(MSG_ERROR, "电卡编号无效，请检查后重试").sendToTarget();
				} else {
					dialog = CustomProgressDialog.createDialog(getActivity());
					dialog.setMessage("请稍后……");
					dialog.show();
					// 重新查询：从第一页起，替换原有的记录
					start = 0;
					obtainChargeInfo(MSG_REFRESH);
				}
			}
		});
	}

	/**
	 * 初始化日期选择
	 * @param view 目标view
	 */
	private void chgDate(final TextView view) {
		int[] date = null;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels; 
		// Seeds from today only on the first open; after that the last picked values are kept.
		if (year == 0 && month == 0 && day == 0) {
			date = DateUtils.getYMDArray(DateUtils.getCurrentDate(), "-");
		}
		if (date != null) {
			year = date[0];
			month = date[1];
			day = date[2];
		}
		
		DateDialog dateDiolog = new DateDialog(this.getActivity(),
				new DateDialog.PriorityListener() {
					@Override
					public void refreshPriorityUI(String sltYear, String sltMonth,
							String sltDay, DateDialog.CallBack back) {
						Log.d("TGA", sltYear + sltMonth + sltDay);
						// Stores the picked values in the shared fields before the callback writes
						// them out.
						year = Integer.parseInt(sltYear);
						month = Integer.parseInt(sltMonth);
						day = Integer.parseInt(sltDay);
						back.execute();
					}
				},new DateDialog.CallBack() {
			// Builds the text without zero padding, so month 3 and day 5 appear as 3 and 5; this
			// text is what obtainChargeInfo later sends as starttime or endtime.
			@Override
			public void execute() {
				// 显示选中的日期
				view.setText(year + "-" + month + "-" + day);
			}
		}, year, month, day, screenWidth, screenHeight, "选择日期", 1
		);
		Window window = dateDiolog.getWindow();
		window.setGravity(Gravity.CENTER);
		dateDiolog.setCancelable(true);
		dateDiolog.show();
	}
	
	/**
	 * 消息处理类
	 */
	private void initHandler() {
		msgHandler = new CustomHandler<CardDetailFragment>(this) {
			@Override
			public void handleMessage(Message msg) {
				// When the reference yields null the fragment is gone and the message is dropped.
				CardDetailFragment outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
						// Like MSG_REFRESH but without clearing the list or ending the refresh
						// animation, so rows are appended.
						case MSG_ROWNUM:
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj.toString());
								// A count of 0 or less hides the list and shows the no-data panel.
								if (rownum <= 0) {
									outer.nodataLL.setVisibility(View.VISIBLE);
									outer.mPullDownView.setVisibility(View.GONE);
								} else {
									outer.nodataLL.setVisibility(View.GONE);
									outer.mPullDownView.setVisibility(View.VISIBLE);
								}
								// A full page means more rows may follow: with limit 10, a reply
								// of 10 rows enables load-more and one of 7 disables it.
								if (rownum >= outer.limit) {
									outer.mPullDownView.setMore(true);
								} else {
									outer.mPullDownView.setMore(false);
								}
								if (outer.tempList != null) {
									outer.chargeList.addAll(outer.tempList);
									outer.chargeAdapter.notifyDataSetChanged();
								}
								outer.tempList = null;
							}
							break;
						case MSG_REFRESH:
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj.toString());
								if (rownum <= 0) {
									outer.nodataLL.setVisibility(View.VISIBLE);
									outer.mPullDownView.setVisibility(View.GONE);
								} else {
									outer.nodataLL.setVisibility(View.GONE);
									outer.mPullDownView.setVisibility(View.VISIBLE);
								}
								// Clearing before the append makes a refresh replace the old rows
								// instead of adding to them.
								outer.chargeList.clear();
								outer.mPullDownView.onRefreshComplete();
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
						// Load-more leaves the no-data panel alone, so an empty last page keeps
						// the rows already shown.
						case MSG_MORE:
							if (msg.obj != null) {
								int rownum = Integer.parseInt(msg.obj.toString());
								outer.mPullDownView.onLoadMoreComplete();
								if (rownum >= outer.limit) {
									outer.mPullDownView.setMore(true);
								} else {
									outer.mPullDownView.setMore(false);
								}
								if (outer.tempList != null) {
									outer.chargeList.addAll(outer.tempList);
									outer.chargeAdapter.notifyDataSetChanged();
								}
								outer.tempList = null;
							}
							break;
						case MSG_ERROR:
							if (msg.obj != null) {
								UIHelper.ToastMessage(outer.getActivity(), msg.obj.toString());
							}
							break;
					}
				}
			}
		};
	}
	
	/**
	 * 查询充电信息
	 * @param flag 信息类型
	 * 						0=初始
	 * 						1=刷新
	 * 						2=加载更多
	 */
	public void obtainChargeInfo(final int flag) {
		// Sends one page query and hands the result to msgHandler under the given flag; callers
		// set start first, to 0 for a refresh and untouched for load-more.
		NetParams params = new NetParams();
		// For example, start 20 and limit 10 give pageNo 3.
		int pageNo = start/limit + 1;
		params.addBodyParameter("pageNo", pageNo + "");
		params.addBodyParameter("pageSize", limit + "");
		params.addBodyParameter("starttime", startDate.getText().toString());
		params.addBodyParameter("endtime", endDate.getText().toString());
		params.addBodyParameter("cardno", cardNum.getText().toString());
		// 创建HttpUtils对象
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		// 发送请求
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/cardtrade", 
				params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null) dialog.dismiss();
				String msg = responseInfo.result;
				// Reset before parsing so a server error or an empty reply reports 0 rows.
				rownum = 0;
				tempList = new ArrayList<HashMap<String, Object>>();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					// success is read as a string and compared with "true"; any other value shows
					// the server's message instead.
					if ("true".equals(success)) {
						if (jsonObject.has("rowCount")) {
							String rowCount = jsonObject.getString("rowCount");
							if (rowCount != null && !rowCount.equals("")) {
								// start moves one page ahead only while it is below rowCount: with
								// rowCount 25, successive loads set it to 10, 20 and 30. The next
								// load then requests pageNo 4, finds start at or past the total,
								// pins start to 25 and parses no rows, so rownum stays 0.
								if (start >= new Integer(rowCount)) {
									start = new Integer(rowCount);
								} else {
									start = start + limit;
									JSONArray ja = jsonObject.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										for (int i=0; i<ja.length(); i++) {
											HashMap<String, Object> map = new HashMap<String, Object>();    
											map.put("id", StringUtils.getString(ja.getJSONObject(i),"id"));
											map.put("addr", StringUtils.getString(ja.getJSONObject(i), "addr"));
											map.put("cardno", StringUtils.getString(ja.getJSONObject(i), "cardno"));
											map.put("stakeno", "充电桩：" + StringUtils.getString(ja.getJSONObject(i), "stakeno"));
											map.put("tradeno", "流水号：" + StringUtils.getString(ja.getJSONObject(i), "tradeno"));
											String power = StringUtils.getString(ja.getJSONObject(i), "power");
											// An empty power or amt shows as 0.00; otherwise
											// StringUtils.formatDec formats the value.
											if (StringUtils.isEmpty(power)) {
												map.put("total", "总电量：0.00度");
											} else {
												map.put("total", "总电量：" + StringUtils.formatDec(power) + "度");
											}
											String amt = StringUtils.getString(ja.getJSONObject(i), "amt");
											if (StringUtils.isEmpty(amt)) {
												map.put("amt", "金额：0.00元");
											} else {
												map.put("amt", "金额：" + StringUtils.formatDec(amt) + "元");
											}
											map.put("time1", StringUtils.getString(ja.getJSONObject(i), "starttime"));
											map.put("time2", StringUtils.getString(ja.getJSONObject(i), "endtime"));
											// Maps the payment code to a label; a code other than
											// 01, 02 or 99 leaves no ispay entry in the map.
											if ("01".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))) {
												map.put("ispay", "未支付");
											} else if ("02".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))) {
												map.put("ispay", "已取消");
											} else if ("99".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))) {
												map.put("ispay", "已支付");
											}
											tempList.add(map);
										}
										rownum  = ja.length();
									}	
								}
							}
						}
					} else {
						msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					msgHandler.obtainMessage(MSG_ERROR, "获取充电信息失败，请重试").sendToTarget();
					e.printStackTrace();
				}
				// Sent on every successful HTTP reply, even after a server error or JSON failure;
				// with rownum 0 a refresh then shows the no-data panel.
				msgHandler.obtainMessage(flag, rownum).sendToTarget();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// No flag message is sent here, so chargeList and start keep their values.
				if (dialog != null) dialog.dismiss();
				msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
				// 失败时也结束下拉刷新/加载更多，列表照旧
				mPullDownView.onRefreshComplete();
				mPullDownView.onLoadMoreComplete();
			}
		});
	}
	
	// 刷新
	public void onRefresh() {
		// Same check as the search button but without the progress dialog; start goes back to 0 so
		// page 1 replaces the list.
		if (!isCardno(cardNum.getText().toString())) {
			msgHandler.obtainMessage(MSG_ERROR, "电卡编号无效，请检查后重试").sendToTarget();
		} else {
			start = 0;
			obtainChargeInfo(MSG_REFRESH);
		}
	}
	
	// 加载更多
	public void onLoadMore() {
		if (!isCardno(cardNum.getText().toString())) {
			msgHandler.obtainMessage(MSG_ERROR, "电卡编号无效，请检查后重试").sendToTarget();
		} else {
			// start is not reset, so the request continues from the offset left by the last
			// successful reply.
			obtainChargeInfo(MSG_MORE);
		}
	}
	
	/**
	 * 电卡编号验证（16位数字）
	 */
	private boolean isCardno(String cardno) {
		boolean result = false;
		if (!StringUtils.isEmpty(cardno)) {
			// Matches exactly 16 ASCII digits; a 15-digit or space-padded number fails.
			String reg = "^\\d{16}$";
			Pattern pattern = Pattern.compile(reg);
			Matcher isNum = pattern.matcher(cardno);
			if (isNum.matches()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
