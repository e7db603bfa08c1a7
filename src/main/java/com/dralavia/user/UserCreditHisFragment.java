/*
 * Shows the user's credit history as a paged list with pull-to-refresh and load-more. Each
 * request, whether from onCreateView, onRefresh or onLoadMore, calls obtainCreditHis with a
 * message type. The callback parses one page into tempList, advances the offset start, and posts
 * that type with the page's row count to msgHandler. The handler then shows or hides the no-data
 * view, decides whether more pages exist, and moves tempList into creditList, clearing creditList
 * first on refresh. The fields start, tempList and rownum are shared between the callback and the
 * handler, so overlapping requests overwrite each other's state.
 */
package com.dralavia.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dralavia.R;
import com.dralavia.common.AppHelper;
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

public class UserCreditHisFragment extends Fragment implements PullDownListView.OnRefreshListioner {
	
	private Context context;
	/**
	 * These values double as the type passed to obtainCreditHis and choose how the handler merges
	 * the page: initial load, refresh, or append.
	 */
	private static final int MSG_ROWNUM = 0; 
	private static final int MSG_REFRESH = 1; 
	private static final int MSG_MORE = 2; 
	private static final int MSG_ERROR = 99;
	private CustomProgressDialog dialog = null;
	private PullDownListView mPullDownView;
	private ListView creditListView = null;
	private UserCreditHisAdapter creditAdapter = null;
	
	private ArrayList<HashMap<String, Object>> creditList;
	private ArrayList<HashMap<String, Object>> tempList;
	/**
	 * Number of rows in the last parsed page, or 0 when none were parsed.
	 */
	private int rownum = 0;
	/**
	 * Offset of the next page to request. It advances by limit for each parsed page and is reset
	 * to 0 by onRefresh.
	 */
	private int start = 0;
	private int limit = 10;
	private LinearLayout nodataLL = null;
	private CustomHandler<UserCreditHisFragment> msgHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.user_credit_his, null);
    	context = getActivity();
    	initHandler();
    	nodataLL = (LinearLayout) view.findViewById(R.id.ll_no_data);
        mPullDownView = (PullDownListView) view.findViewById(R.id.ll_credit_list);
        mPullDownView.setRefreshListioner(this);
        creditListView = mPullDownView.mListView;
        
        creditList = new ArrayList<HashMap<String, Object>>();
        // The adapter holds creditList by reference, so changes made in the handler appear after
        // notifyDataSetChanged.
        creditAdapter = new UserCreditHisAdapter(context, creditList, R.layout.user_credit_his_item);
        creditListView.setAdapter(creditAdapter);
        
        // Both the success and the failure callback dismiss this dialog.
        dialog = CustomProgressDialog.createDialog(context);
		dialog.setMessage("请稍后……").show();
		obtainCreditHis(MSG_ROWNUM);
        
        return view;
    }
    
    private void initHandler() {
    	
    	msgHandler = new CustomHandler<UserCreditHisFragment>(this) {
			@Override
			public void handleMessage(Message msg) {
				UserCreditHisFragment outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
						case MSG_ROWNUM: {
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj.toString());
								if (rownum <= 0) {
									outer.nodataLL.setVisibility(View.VISIBLE);
									outer.mPullDownView.setVisibility(View.GONE);
								} else {
									outer.nodataLL.setVisibility(View.GONE);
									outer.mPullDownView.setVisibility(View.VISIBLE);
								}
								
								// A full page means more rows may exist. With limit 10, a page of
								// 10 rows enables load-more and a page of 7 disables it.
								if (rownum >= outer.limit) {
									outer.mPullDownView.setMore(true);
								} else {
									outer.mPullDownView.setMore(false);
								}
							
								// tempList is handed over from the callback and then nulled, so
								// the same page cannot be added twice.
								if (outer.tempList != null) {
									outer.creditList.addAll(outer.tempList);
									outer.creditAdapter.notifyDataSetChanged();
								}
								
								outer.tempList = null;
							}
							break;
						}
						case MSG_REFRESH: {
							if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
								int rownum = Integer.parseInt(msg.obj.toString());
								if (rownum <= 0) {
									outer.nodataLL.setVisibility(View.VISIBLE);
									outer.mPullDownView.setVisibility(View.GONE);
								} else {
									outer.nodataLL.setVisibility(View.GONE);
									outer.mPullDownView.setVisibility(View.VISIBLE);
								}
								
								// The list is cleared only here, once the new first page has
								// arrived, so the old rows stay visible during the refresh.
								outer.creditList.clear();
								outer.mPullDownView.onRefreshComplete();
								
								if (rownum >= outer.limit) {
									mPullDownView.setMore(true);
								} else {
									mPullDownView.setMore(false);
								}
							
								if (outer.tempList != null) {
									outer.creditList.addAll(outer.tempList);
									outer.creditAdapter.notifyDataSetChanged();
								}

								outer.tempList = null;
							}
							break;
						}
						case MSG_MORE: {
							// Unlike the other cases, this one does not toggle the no-data view,
							// so an empty extra page leaves the list as it was.
							if (msg.obj != null) {
								int rownum = Integer.parseInt(msg.obj.toString());
								outer.mPullDownView.onLoadMoreComplete();
								if (rownum >= outer.limit) {
									outer.mPullDownView.setMore(true);
								} else {
									outer.mPullDownView.setMore(false);
								}
							
								if (outer.tempList != null) {
									outer.creditList.addAll(outer.tempList);
									outer.creditAdapter.notifyDataSetChanged();
								}
								
								outer.tempList = null;							
							}
							break;
						}
						case MSG_ERROR: {
							if (msg.obj != null) {
								UIHelper.ToastMessage(outer.getActivity(), msg.obj.toString());
							}
							break;
						}
					}
				}
			}
    	};
    	
    }
    
    public void obtainCreditHis(final int type) {
    	
    	NetParams params = new NetParams();
   		// Converts the offset to a 1-based page number. With limit 10, start 0 gives page 1 and
   		// start 20 gives page 3.
   		int pageNo = start / limit + 1;
        params.addBodyParameter("pageNo", pageNo + "");
        params.addBodyParameter("pageSize", limit + "");

    	HttpUtils http = new HttpUtils();
    	http.configCookieStore(HttpCookieStore.cookieStore);
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/creditlist", params,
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
                    // Reset before parsing so that an error or an empty response posts 0 rows.
                    rownum = 0;
                    tempList = new ArrayList<HashMap<String, Object>>();
                    try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							if (jsonObject.has("rowCount")) {
								String rowCount = jsonObject.getString("rowCount");
								if (rowCount != null && !rowCount.equals("")) {
									// With rowCount 25 and limit 10, requests at start 0, 10 and
									// 20 each parse a page and move start to 10, 20 and 30. The
									// last page has 5 rows, which turns load-more off. A further
									// call finds 30 >= 25, clamps start to 25 and parses nothing.
									if (start >= new Integer(rowCount).intValue()) {
										start = new Integer(rowCount).intValue();
									} else {
										// start is advanced before the data is read, so it moves
										// forward even when the data array is empty.
										start += limit;
										JSONArray ja = jsonObject.getJSONArray("data");
										if (ja != null && ja.length() > 0) {
											for(int i = 0; i < ja.length(); i++) {
												HashMap<String, Object> map1 = new HashMap<String, Object>();
												map1.put("name", StringUtils.getString(ja.getJSONObject(i), "name"));
												map1.put("time", StringUtils.getString(ja.getJSONObject(i), "time"));
												map1.put("credit", StringUtils.getString(ja.getJSONObject(i), "credit"));
												tempList.add(map1);
											}
											rownum = ja.length();
										}
									}
								}
							}
						} else {
							// The type message at the end is still posted with 0 rows, so on an
							// initial load or a refresh the no-data view appears after the error
							// toast.
							msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    // Posted on every success path, including a server error and a JSONException.
                    // obj is a boxed Integer that the handler parses back through toString.
                    msgHandler.obtainMessage(type, rownum).sendToTarget();
            }
                
                @Override
                public void onFailure(HttpException error, String msg) {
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

	@Override
	public void onRefresh() {
		// Resetting start makes the refresh fetch page 1, and the MSG_REFRESH handler then
		// replaces the list.
		start = 0;
		obtainCreditHis(MSG_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Uses the current start, which the last successful page already advanced.
		obtainCreditHis(MSG_MORE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending messages so the handler does not touch the views of a destroyed fragment.
		msgHandler.removeCallbacksAndMessages(null);
	}
    
}
