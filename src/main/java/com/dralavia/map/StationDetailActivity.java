/*
 * Shows one charging station's details and a paged list of its charging stakes, all keyed by the
 * Bundle in the launching Intent's "bundle" extra. onCreate fills the header through initView,
 * then calls obtainStationCount, which loads the counts, the favourite flag and the first page.
 * Pull-down refresh and load-more call obtainStationStake. The network callbacks parse JSON into
 * the shared tempList and rownum fields and post a message. msgHandler merges tempList into
 * stakeList, refreshes the adapter and views, then sets tempList to null. The start offset is
 * shared by both requests, so the page asked for depends on earlier responses; favourites go
 * through magFav and MSG_FAV.
 */
package com.dralavia.map;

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

import com.dralavia.LoginActivity;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.charge.ImageViewActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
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
 * 充电站详细信息列表
 */
public class StationDetailActivity extends BaseActivity implements PullDownListView.OnRefreshListioner
{
    /**
     * Message codes 0 to 5 for msgHandler. MSG_REFRESH and MSG_MORE are also passed as the type
     * argument of obtainStationStake, which sends the same code back, so the handler knows whether
     * to replace the list or append to it.
     */
    private static final int MSG_ROWNUM = 0;
    private static final int MSG_REFRESH = MSG_ROWNUM + 1;
    private static final int MSG_MORE = MSG_REFRESH + 1;
    private static final int MSG_DATA = MSG_MORE + 1;
    private static final int MSG_FAV = MSG_DATA + 1;
    private static final int MSG_ERROR = MSG_FAV + 1;
    /** 弹出窗 */
    private CustomProgressDialog dialog = null;
    /** 充电桩列表 */
    private ListView stakeListView = null;
    /** 充电桩列表 适配器 */
    private StationDetailAdapter stakeAdapter = null;
    /** 充电桩列表 数据项 */
    private ArrayList<HashMap<String, Object>> stakeList;
    /** 临时存放列表项的数组 */
    private ArrayList<HashMap<String, Object>> tempList;
    /** 临时存放列表笔数 */
    private int rownum = 0;
    /** 起始笔数 */
    private int start = 0;
    /** 每页显示10笔 */
    private int limit = 10;
    /** 无搜索结果图 */
    private LinearLayout nodataLL = null;
    /** 是否已收藏 */
    private boolean isFav = false;
    /** 收藏图标 */
    private ImageView favImg = null;
    /** 充电站图标 */
    private ImageView statImg = null;
    /** 充电站名称 */
    private TextView statName = null;
    /** 充电桩列表，带下拉功能 */
    private PullDownListView mPullDownView;
    /**
     * Scrolled back to the top after the first page is merged in MSG_ROWNUM.
     */
    private ScrollView scrollView = null;
    /** 收藏充电站交易网址 */
    private String urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";
    /**
     * Taken from the launching Intent and read by initView, both requests and magFav.
     * obtainStationCount refuses to send anything when its "id" is empty.
     */
    private Bundle bundle;
    /** 充电站图片路径 */
    private String filePath;
    /** 中心点经纬度 */
    private String longitude;
    /**
     * Both coordinates stay as the strings from the bundle and are handed back unchanged by
     * locStation.
     */
    private String latitude;


    /**
     * The Handler is created while the activity is constructed, so it is bound to the main looper.
     * Every view change that follows a network response is routed through it.
     */
    @SuppressLint("HandlerLeak")
    Handler msgHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            // Each branch reads msg.obj as the row count of one page, boxed as an Integer, except
            // MSG_DATA (a JSONObject), MSG_FAV (no object) and MSG_ERROR (text).
            switch (msg.what)
            {
                // Sent once by obtainStationCount for the first page; it appends rows and toggles
                // the no-data view against the list.
                case MSG_ROWNUM:
                    if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString()))
                    {
                        // This local shadows the rownum field and holds only the size of the page
                        // just parsed, not the station total.
                        int rownum = Integer.parseInt(msg.obj.toString());
                        if (rownum <= 0)
                        {
                            nodataLL.setVisibility(View.VISIBLE);
                            mPullDownView.setVisibility(View.GONE);
                        } else
                        {
                            nodataLL.setVisibility(View.GONE);
                            mPullDownView.setVisibility(View.VISIBLE);
                        }
                        // Load-more stays enabled only when a full page arrived: with limit 10, a
                        // page of 10 rows keeps it on, a page of 7 turns it off.
                        if (rownum >= limit)
                        {
                            mPullDownView.setMore(true);
                        } else
                        {
                            mPullDownView.setMore(false);
                        }
                        // tempList is set to null after every merge, so a repeated message for the
                        // same batch adds nothing.
                        if (tempList != null)
                        {
                            stakeList.addAll(tempList);
                            stakeAdapter.notifyDataSetChanged();
                            new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
                            scrollView.smoothScrollTo(0, 0);
                        }
                        tempList = null;
                    }
                    break;
                // Pull-down result: the list is cleared only here, after new data has arrived, so
                // old rows remain visible while the request runs.
                case MSG_REFRESH:
                    if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString()))
                    {
                        int rownum = Integer.parseInt(msg.obj.toString());
                        if (rownum <= 0)
                        {
                            nodataLL.setVisibility(View.VISIBLE);
                            mPullDownView.setVisibility(View.GONE);
                        } else
                        {
                            nodataLL.setVisibility(View.GONE);
                            mPullDownView.setVisibility(View.VISIBLE);
                        }
                        // If the request failed, this branch is never posted, so the previous rows
                        // survive a failed refresh.
                        stakeList.clear();
                        mPullDownView.onRefreshComplete();
                        if (rownum >= limit)
                        {
                            mPullDownView.setMore(true);
                        } else
                        {
                            mPullDownView.setMore(false);
                        }
                        if (tempList != null)
                        {
                            stakeList.addAll(tempList);
                            stakeAdapter.notifyDataSetChanged();
                            new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
                        }
                        tempList = null;
                    }
                    break;
                // Unlike the other two list branches, this one leaves the no-data view untouched,
                // so an empty extra page keeps the rows already shown.
                case MSG_MORE:
                    if (msg.obj != null)
                    {
                        int rownum = Integer.parseInt(msg.obj.toString());
                        mPullDownView.onLoadMoreComplete();
                        if (rownum >= limit)
                        {
                            mPullDownView.setMore(true);
                        } else
                        {
                            mPullDownView.setMore(false);
                        }
                        if (tempList != null)
                        {
                            stakeList.addAll(tempList);
                            stakeAdapter.notifyDataSetChanged();
                            new ListViewUtil().setListViewHeightBasedOnChildren(stakeListView);
                        }
                        tempList = null;
                    }
                    break;
                // isFav was set by obtainStationCount's callback before this message was posted,
                // so the icon reflects the server's "fav" field.
                case MSG_DATA:
                    if (isFav)
                    {
                        favImg.setImageResource(R.drawable.station_favorite_sel);
                    } else
                    {
                        favImg.setImageResource(R.drawable.station_favorite_nor);
                    }
                    if (msg.obj != null)
                    {
                        try
                        {
                            JSONObject data = (JSONObject) msg.obj;
                            // Expects "total", "kfree"/"ktotal" and "mfree"/"mtotal". A missing
                            // key throws partway, and any labels already set keep their new text.
                            if (data != null && data.has("total"))
                            {
                                TextView total = (TextView) findViewById(R.id.txt_stake_total);
                                total.setText("充电终端(" + data.getInt("total") + ")");
                                TextView quick_sta = (TextView) findViewById(R.id.txt_quick_sta);
                                String quickStr = "空闲" + data.getInt("kfree") + " / " + "总数" + data.getInt("ktotal");
                                quick_sta.setText(quickStr);
                                TextView slow_sta = (TextView) findViewById(R.id.txt_slow_sta);
                                String slowStr = "空闲" + data.getInt("mfree") + " / " + "总数" + data.getInt("mtotal");
                                slow_sta.setText(slowStr);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("evcg", e.getMessage());
                        }
                    }
                    break;
                // Posted only after the server reports success, so isFav and the icon flip
                // together and follow the last confirmed state.
                case MSG_FAV:
                    if (isFav)
                    {
                        favImg.setImageResource(R.drawable.station_favorite_nor);
                        Toast.makeText(StationDetailActivity.this, "已取消收藏！", Toast.LENGTH_SHORT).show();
                        isFav = false;
                    } else
                    {
                        favImg.setImageResource(R.drawable.station_favorite_sel);
                        Toast.makeText(StationDetailActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
                        isFav = true;
                    }
                    break;
                // Shows the server message, the fixed fallback text or the HTTP failure text
                // passed by the callbacks.
                case MSG_ERROR:
                    if (msg.obj != null)
                    {
                        UIHelper.ToastMessage(StationDetailActivity.this, msg.obj.toString());
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_station_detail);
        pageName = "StationDetailActivity";
        // initView reads this bundle directly, so it must be present; a missing key only yields a
        // null label.
        bundle = this.getIntent().getBundleExtra("bundle");
        initView(bundle);
        nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);
        mPullDownView = (PullDownListView) findViewById(R.id.ll_station_stake);
        // Registers this activity so that pull-down and load-more gestures call onRefresh and
        // onLoadMore.
        mPullDownView.setRefreshListioner(this);
        stakeListView = mPullDownView.mListView;
        stakeList = new ArrayList<HashMap<String, Object>>();
        // Keys pair with the view ids by position, for example "num" with txt_stake_num. They must
        // match the keys both parsers put into each row map.
        String[] param = { "num", "stakeno", "name", "free", "type", "order", "praise" };
        stakeAdapter = new StationDetailAdapter(this, stakeList, R.layout.map_station_detail_item, param,
                new int[] { R.id.txt_stake_num, R.id.txt_stake_code, R.id.txt_stake_name, R.id.txt_stake_free,
                        R.id.txt_stake_type, R.id.txt_stake_order, R.id.txt_stake_goodview });
        stakeListView.setAdapter(stakeAdapter);
        stakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Subtracts one from the clicked position before indexing stakeList, so position 1
                // opens the first stake.
                HashMap<String, Object> map = stakeList.get(position - 1);
                Intent intent = new Intent();
                // The stake number is passed wrapped in '#' characters as the "result" extra.
                intent.putExtra("result", "#" + map.get("stakeno") + "#");
                intent.setClass(StationDetailActivity.this, StakeDetailActivity.class);
                startActivity(intent);
            }
        });
        // Runs after the views and adapter exist, because its callback posts messages that use
        // favImg, nodataLL and stakeAdapter.
        obtainStationCount();
    }


    /**
     * Fills the station header from the bundle. It must run before any message is handled, since
     * it assigns favImg and scrollView.
     */
    public void initView(Bundle bundle)
    {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        favImg = (ImageView) findViewById(R.id.img_fav);
        statName = (TextView) findViewById(R.id.txt_station_name);
        statName.setText(bundle.getString("name"));
        statImg = (ImageView) findViewById(R.id.img_station_url);
        // filePath is set only when the bundle has an image path, so without one the viewer
        // receives null.
        statImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(StationDetailActivity.this, ImageViewActivity.class);
                intent.putExtra("filePath", filePath);
                intent.putExtra("type", "station");
                startActivity(intent);
            }
        });
        // The image path is relative and is prefixed with AppHelper.HTTPRUL. Picasso resizes it to
        // 150 by 100 and falls back to the station icon on error.
        if (!StringUtils.isEmpty(bundle.getString("img")))
        {
            filePath = bundle.getString("img");
            Picasso.with(this).load(AppHelper.HTTPRUL + bundle.getString("img")).resize(150, 100)
                    .error(R.drawable.icon_em_station).into(statImg);
        } else
        {
            statImg.setImageResource(R.drawable.icon_em_station);
        }
        // Kept for locStation, which returns them to the caller.
        longitude = bundle.getString("lgt");
        latitude = bundle.getString("lat");
        TextView name = (TextView) findViewById(R.id.txt_stat_name);
        name.setText("站　名：" + bundle.getString("name"));
        TextView distance = (TextView) findViewById(R.id.txt_stat_distance);
        distance.setText("距　离：" + bundle.getString("distance"));
        TextView addr = (TextView) findViewById(R.id.txt_stat_addr);
        addr.setText("地　址：" + bundle.getString("addr"));
    }


    /**
     * 获取充电桩总数
     */
    public void obtainStationCount()
    {
        // Without a station id, an error toast is posted and no request is sent, so the list stays
        // empty and load-more is never enabled.
        if (StringUtils.isEmpty(bundle.getString("id")))
        {
            msgHandler.obtainMessage(MSG_ERROR, "请首先选择充电站/点！").sendToTarget();
            return;
        }
        NetParams params = new NetParams();
        params.addBodyParameter("sid", bundle.getString("id"));
        HttpUtils http = new HttpUtils();
        // Sends the shared cookie store, so the server can use the session when it reports the
        // "fav" flag.
        http.configCookieStore(HttpCookieStore.cookieStore);
        // Reads "success", "fav", "status", "rowCount", "data" and, on failure, "message" from the
        // JSON reply.
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/station/count", params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                // The dialog field is shared: obtainStationStake's callbacks also dismiss it,
                // although that method never shows one.
                dialog = CustomProgressDialog.createDialog(StationDetailActivity.this);
                dialog.setMessage("请稍后……");
                dialog.show();
            }


            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }


            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                if (null != dialog)
                {
                    dialog.dismiss();
                }
                // rownum and tempList are reset before parsing, so a reply without rows posts 0
                // and an empty list.
                rownum = 0;
                tempList = new ArrayList<HashMap<String, Object>>(); //用来临时存放列表项
                String msg = responseInfo.result;
                HashMap<String, Object> mapTemp;
                try
                {
                    JSONObject jsonObject = new JSONObject(msg);
                    String success = jsonObject.getString("success");
                    if ("true".equals(success))
                    {
                        // Only ever set to true here; MSG_FAV is the only place that sets it back
                        // to false.
                        if ("true".equals(jsonObject.getString("fav")))
                        {
                            isFav = true;
                        }
                        // Posted before the rows. A missing "status" throws, and the whole reply
                        // falls through to the generic error toast.
                        msgHandler.obtainMessage(MSG_DATA, jsonObject.getJSONObject("status")).sendToTarget();
                        if (jsonObject.has("rowCount"))
                        {
                            String rowCount = jsonObject.getString("rowCount");
                            if (!StringUtils.isEmpty(rowCount))
                            {
                                // Advances the offset past the first page. With start 0 and
                                // rowCount 25, start becomes 10, so the next load-more asks for
                                // page 2. With rowCount 0, start stays at 0.
                                if (start >= new Integer(rowCount))
                                {
                                    start = new Integer(rowCount);
                                } else
                                {
                                    start += limit;
                                }
                            }
                        }
                        JSONArray data = jsonObject.getJSONArray("data");
                        if (data != null && data.length() > 0)
                        {
                            for (int i = 0; i < data.length(); i++)
                            {
                                mapTemp = new HashMap<String, Object>();
                                mapTemp.put("id", StringUtils.getString(data.getJSONObject(i), "id"));
                                // Display numbers start at 1, because this is always the first
                                // page.
                                mapTemp.put("num", i + 1);
                                mapTemp.put("stakeno", StringUtils.getString(data.getJSONObject(i), "stakeno"));
                                mapTemp.put("name", "名称：" + StringUtils.getString(data.getJSONObject(i), "name"));
                                mapTemp.put("free", StringUtils.getString(data.getJSONObject(i), "isfree"));
                                mapTemp.put("type", StringUtils.getString(data.getJSONObject(i), "type"));
                                mapTemp.put("order", StringUtils.getString(data.getJSONObject(i), "order"));
                                mapTemp.put("praise", StringUtils.getString(data.getJSONObject(i), "praise"));
                                tempList.add(mapTemp);
                            }
                            rownum = data.length();
                        }
                        // Sent even when "data" is empty, so the handler can show the no-data
                        // view.
                        msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
                    } else
                    {
                        msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
                    }
                } catch (JSONException e)
                {
                    msgHandler.obtainMessage(MSG_ERROR, "获取充电站/点信息失败，请重试！").sendToTarget();
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(HttpException error, String msg)
            {
                if (null != dialog)
                {
                    dialog.dismiss();
                }
                msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
            }
        });
    }


    /**
     * type must be MSG_REFRESH or MSG_MORE, since it is posted back as the message code. The page
     * is derived from start: with start 20 and limit 10, pageNo is 3.
     */
    public void obtainStationStake(final int type)
    {
        NetParams params = new NetParams();
        int pageNo = start / limit + 1;
        params.addBodyParameter("sid", bundle.getString("id"));
        params.addBodyParameter("pageNo", "" + pageNo);
        params.addBodyParameter("pageSize", "" + limit);
        HttpUtils http = new HttpUtils();
        // No cookie store is configured and onStart shows no dialog, unlike obtainStationCount.
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/station/stake", params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
            }


            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }


            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                //关闭加载中弹出框
                if (null != dialog)
                {
                    dialog.dismiss();
                }
                rownum = 0;
                tempList = new ArrayList<HashMap<String, Object>>(); //用来临时存放列表项
                String msg = responseInfo.result;
                JSONObject jsonObject;
                try
                {
                    jsonObject = new JSONObject(msg);
                    String success = jsonObject.getString("success");
                    // On failure, both the refresh and the load-more indicators are ended. The
                    // method returns without posting type, so the handler never touches the list.
                    if (!"true".equals(success))
                    {
                        msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
                        // 失败时也结束下拉刷新/加载更多，列表照旧
                        mPullDownView.onRefreshComplete();
                        mPullDownView.onLoadMoreComplete();
                        return;
                    }
                    if (jsonObject.has("rowCount"))
                    {
                        String rowCount = jsonObject.getString("rowCount");
                        if (rowCount != null && !rowCount.equals(""))
                        {
                            // Rows are parsed only while start is below rowCount. With rowCount
                            // 25, start moves 0→10, 10→20, 20→30. A call with start 30 clamps it
                            // to 25, parses nothing, and posts 0 rows, which turns load-more off.
                            if (start >= new Integer(rowCount))
                            {
                                start = new Integer(rowCount);
                            } else
                            {
                                start += limit;
                                HashMap<String, Object> mapTemp;
                                JSONArray ja = jsonObject.getJSONArray("data");
                                if (ja != null && ja.length() > 0)
                                {
                                    // Numbering continues the list: a refresh starts at 1, and a
                                    // load-more after 10 shown rows numbers the new rows 11 to 20.
                                    int num = type == MSG_REFRESH ? 0 : stakeList.size();
                                    for (int i = 0; i < ja.length(); i++)
                                    {
                                        mapTemp = new HashMap<String, Object>();
                                        mapTemp.put("id", StringUtils.getString(ja.getJSONObject(i), "id"));
                                        mapTemp.put("num", num + i + 1);
                                        mapTemp.put("stakeno", StringUtils.getString(ja.getJSONObject(i), "stakeno"));
                                        mapTemp.put("name", "名称：" + StringUtils.getString(ja.getJSONObject(i), "name"));
                                        mapTemp.put("free", StringUtils.getString(ja.getJSONObject(i), "isfree"));
                                        mapTemp.put("type", StringUtils.getString(ja.getJSONObject(i), "type"));
                                        mapTemp.put("order", StringUtils.getString(ja.getJSONObject(i), "order"));
                                        mapTemp.put("praise", StringUtils.getString(ja.getJSONObject(i), "praise"));
                                        tempList.add(mapTemp);
                                    }
                                    rownum = ja.length();
                                }
                            }
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    msgHandler.obtainMessage(MSG_ERROR, "获取充电桩信息失败，请重试！").sendToTarget();
                    // 失败时也结束下拉刷新/加载更多，列表照旧
                    mPullDownView.onRefreshComplete();
                    mPullDownView.onLoadMoreComplete();
                    return;
                }
                // May post 0 rows when "rowCount" is missing or the page lies past the end. For
                // MSG_REFRESH that clears the list and shows the no-data view.
                msgHandler.obtainMessage(type, rownum).sendToTarget();
            }


            @Override
            public void onFailure(HttpException error, String msg)
            {
                //关闭加载中弹出框
                if (null != dialog)
                {
                    dialog.dismiss();
                }
                // HTTP failure: shows the error and stops both indicators, leaving the current
                // rows unchanged.
                msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                // 失败时也结束下拉刷新/加载更多，列表照旧
                mPullDownView.onRefreshComplete();
                mPullDownView.onLoadMoreComplete();
            }
        });
    }


    @Override
    public void onRefresh()
    {
        // Resetting start asks for page 1. The response then moves start to 10, ready for the
        // following load-more.
        start = 0;
        obtainStationStake(MSG_REFRESH);
    }


    /**
     * Uses start as left by the last successful response, with no reset, so the page follows the
     * previous one.
     */
    @Override
    public void onLoadMore()
    {
        // 加载更多
        obtainStationStake(MSG_MORE);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * 收藏充电站
     */
    public void magFav(View view)
    {
        // An empty UserId sends the user to LoginActivity instead of calling the server.
        if (!StringUtils.isEmpty(AppHelper.UserId))
        {
            // The icon is disabled until the reply arrives, so a second tap cannot send a second
            // toggle. Both callbacks re-enable it.
            favImg.setClickable(false);
            // The endpoint follows the current isFav value: delete when already a favourite, save
            // otherwise. isFav itself changes only in MSG_FAV.
            if (isFav)
            {
                urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/del";
            } else
            {
                urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";
            }
            NetParams params = new NetParams();
            // The station is identified by the bundle's "id" under the form field "mstation.id".
            params.addBodyParameter("mstation.id", bundle.getString("id"));
            HttpUtils http = new HttpUtils();
            http.configCookieStore(HttpCookieStore.cookieStore);
            http.send(HttpRequest.HttpMethod.POST, urlStr, params, new RequestCallBack<String>()
            {
                @Override
                public void onStart()
                {
                }


                @Override
                public void onLoading(long total, long current, boolean isUploading)
                {
                }


                @Override
                public void onSuccess(ResponseInfo<String> responseInfo)
                {
                    favImg.setClickable(true);
                    String msg = responseInfo.result;
                    JSONObject jsonObject;
                    try
                    {
                        jsonObject = new JSONObject(msg);
                        String success = jsonObject.getString("success");
                        // Any reply other than "true" leaves the icon and isFav unchanged and
                        // shows no message.
                        if ("true".equals(success))
                        {
                            msgHandler.sendEmptyMessage(MSG_FAV);
                        }
                    } catch (JSONException e)
                    {
                        Log.e("evcg", e.getMessage());
                        e.printStackTrace();
                    }
                }


                @Override
                public void onFailure(HttpException error, String msg)
                {
                    // A network failure only re-enables the icon; isFav and the icon stay as they
                    // were.
                    favImg.setClickable(true);
                }
            });
        } else
        {
            Intent intent = new Intent(StationDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 跳回地图页面，显示充电站的位置
     */
    public void locStation(View view)
    {
        // Hands the station's longitude and latitude back to the caller with RESULT_OK, then
        // closes through backBtn.
        Intent data = new Intent();
        data.putExtra("lgt", longitude);
        data.putExtra("lat", latitude);
        this.setResult(RESULT_OK, data);
        backBtn(null);
    }


    /**
     * 返回上一个页面
     * 
     * @param view
     */
    public void backBtn(View view)
    {
        // Removes this activity from the list kept by MainApplication before finishing it. The
        // view argument is not read, which lets locStation pass null.
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }
}
