/*
 * Searches charging stations by an optional name keyword and organisation number, and lists them
 * for this activity. queryStation posts the query, builds one row map per returned station in
 * tempList, sorts the rows and converts their distances, then signals mHandler, which copies
 * tempList into stationList on the main thread for the SimpleAdapter. Tapping a row opens
 * StationDetailActivity with request code 1. If that screen returns RESULT_OK, its lat/lgt strings
 * are passed back as this activity's result and the activity finishes. The progress dialog is
 * created when a request starts and dismissed on success, on failure or in onDestroy.
 */
package com.dralavia.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amap.api.maps.model.LatLng;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationQueryActivity extends BaseActivity
{

    /**
     * Reference point for each row's distance, read from the "lat" and "lgt" extras; a missing
     * extra leaves 0, so distances are then measured from 0,0.
     */
    private double                       latitude;
    private double                       longitude;
    /**
     * Sent unchanged as the "orgno" body parameter of every query; it is null when the starting
     * intent has no such extra.
     */
    private String                       orgno;
    private CustomProgressDialog dialog  = null;
    private ListView             staListView = null;
    private SimpleAdapter staAdapter = null;
    private EditText             keyword = null;
    /**
     * Owned by staAdapter, so it must be cleared and refilled in place rather than reassigned, or
     * the list view stops seeing changes.
     */
    private ArrayList<HashMap<String, Object>> stationList;
    /**
     * Filled by the network callback and handed to the handler; after the handler copies it, it is
     * set to null.
     */
    private ArrayList<HashMap<String, Object>>  tempList;

    /**
     * Message codes for mHandler: MSG_ROWNUM publishes tempList, and MSG_ERROR shows msg.obj as a
     * toast.
     */
    private static final int                    MSG_ROWNUM = 0;
    private static final int                            MSG_ERROR  = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_station_query);
        super.pageName = "StationQueryActivity";
        keyword = (EditText) findViewById(R.id.station_keyword);
        longitude = getIntent().getDoubleExtra("lgt", 0);
        latitude = getIntent().getDoubleExtra("lat", 0);
        orgno = getIntent().getStringExtra("orgno");
        staListView = (ListView) findViewById(R.id.station_query_list);
        stationList = new ArrayList<HashMap<String, Object>>();
        // Row keys map in order onto the item views: totalnum goes into txt_Fee1, freenum into
        // txt_Fee2 and distance into txt_Fee3.
        String[] names = { "name", "addr", "totalnum", "freenum", "distance" };
        staAdapter = new SimpleAdapter(this, stationList, R.layout.map_station_list_item, names, new int[] { R.id.txt_name,
                R.id.txt_addr, R.id.txt_Fee1, R.id.txt_Fee2, R.id.txt_Fee3 });
        staListView.setAdapter(staAdapter);
        // 列表按钮事件
        staListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes stationList directly, because the adapter is backed by that
                // same list.
                HashMap<String, Object> map = stationList.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("id", (String) map.get("id"));
                bundle.putString("stano", (String) map.get("stano"));
                bundle.putString("name", (String) map.get("name"));
                bundle.putString("lat", (String) map.get("lat"));
                bundle.putString("lgt", (String) map.get("lgt"));
                bundle.putString("addr", (String) map.get("addr"));
                bundle.putString("distance", (String) map.get("distance"));
                bundle.putString("img", (String) map.get("img"));
                intent.putExtra("bundle", bundle);
                intent.setClass(StationQueryActivity.this, StationDetailActivity.class);
                // Request code 1 is the only code onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case 1:
            switch (resultCode)
            {
            // Any other result code, such as the user going back from the detail screen, leaves
            // this screen open.
            case RESULT_OK:
                String lgt = data.getStringExtra("lgt");
                String lat = data.getStringExtra("lat");
                Intent intent = new Intent();
                intent.putExtra("lat", lat);
                intent.putExtra("lgt", lgt);
                setResult(RESULT_OK, intent);
                // Finishes this screen right after setting the result, so the chosen station's
                // lat/lgt reach the activity that started this one.
                backBtn(null);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    public void queryStation(View view)
    {
        // The name parameter is only added for a non-empty keyword, so an empty box queries
        // without a name filter.
        tempList = new ArrayList<HashMap<String, Object>>();
        NetParams params = new NetParams();
        if (keyword.getText() != null && !StringUtils.isEmpty(keyword.getText().toString()))
        {
            String key = keyword.getText().toString();
            params.addBodyParameter("name", key);
        }
        params.addBodyParameter("type", "query");
        params.addBodyParameter("orgno", orgno);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/station/query", params, new RequestCallBack<String>()
        {

            @Override
            public void onStart()
            {
                // A new dialog is created for each request, and the dialog field is overwritten
                // each time.
                dialog = CustomProgressDialog.createDialog(StationQueryActivity.this);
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
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                tempList = new ArrayList<HashMap<String, Object>>(); // 每次应答一个新列表，上次应答处理后已置空
                String msg = responseInfo.result;
                try
                {
                    JSONObject jsonObject = new JSONObject(msg);
                    // A missing "success" key throws and ends in the catch below, which shows the
                    // generic failure toast.
                    String success = jsonObject.getString("success");
                    if ("true".equals(success))
                    {
                        JSONArray ja = jsonObject.getJSONArray("data");
                        // An empty or absent-length data array leaves tempList empty, so
                        // MSG_ROWNUM still clears the visible list.
                        if (ja != null && ja.length() > 0)
                        {
                            for (int i = 0; i < ja.length(); i++)
                            {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", StringUtils.getString(ja.getJSONObject(i), "id"));
                                map.put("stano", StringUtils.getString(ja.getJSONObject(i), "stano"));
                                map.put("img", StringUtils.getString(ja.getJSONObject(i), "img"));
                                map.put("name", StringUtils.getString(ja.getJSONObject(i), "name"));
                                map.put("addr", StringUtils.getString(ja.getJSONObject(i), "addr"));
                                map.put("lgt", StringUtils.getString(ja.getJSONObject(i), "lgt"));
                                map.put("lat", StringUtils.getString(ja.getJSONObject(i), "lat"));
                                // An empty count still yields a label, for example "" becomes
                                // "电桩总数：0" and "12" becomes "电桩总数：12"; freenum below follows the
                                // same rule.
                                if ("".equals(StringUtils.getString(ja.getJSONObject(i), "totalnum")))
                                {
                                    map.put("totalnum", "电桩总数：0");
                                }
                                else
                                {
                                    map.put("totalnum", "电桩总数：" + StringUtils.getString(ja.getJSONObject(i), "totalnum"));
                                }
                                if ("".equals(StringUtils.getString(ja.getJSONObject(i), "freenum")))
                                {
                                    map.put("freenum", "空闲桩数：0");
                                }
                                else
                                {
                                    map.put("freenum", "空闲桩数：" + StringUtils.getString(ja.getJSONObject(i), "freenum"));
                                }
                                String lgt = StringUtils.getString(ja.getJSONObject(i), "lgt");
                                String lat = StringUtils.getString(ja.getJSONObject(i), "lat");
                                // Rows lacking either coordinate get distance "0" instead of a
                                // computed value. A non-numeric coordinate makes parseDouble
                                // throw, which drops the whole response into the generic error
                                // path.
                                if (!lgt.equals("") && !lat.equals(""))
                                {
                                    // Fixed offsets are subtracted from the station's latitude and
                                    // longitude before measuring. The reference point from the
                                    // intent is used unchanged.
                                    LatLng sLatLng = new LatLng(Double.parseDouble(lat) - 0.006, Double.parseDouble(lgt) - 0.0065);
                                    LatLng eLatLng = new LatLng(latitude, longitude);
                                    double dis = AMapUtils.getDistance(sLatLng, eLatLng);
                                    // Stored as the raw distance value in string form; it is only
                                    // reformatted after sorting.
                                    map.put("distance", dis + "");
                                }
                                else
                                {
                                    map.put("distance", "0");
                                }
                                tempList.add(map);
                            }// end of for
                             // 对列表进行重新排序
                            ComparatorMap comparator = new ComparatorMap();
                            // Sets the JVM-wide system property that selects the legacy merge sort
                            // in java.util sorting, ahead of the sort below.
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            // Sorting runs before the mile2km conversion, so ComparatorMap
                            // compares the raw distance strings stored above.
                            Collections.sort(tempList, comparator);
                            for (int i = 0; i < tempList.size(); i++)
                            {
                                final HashMap<String, Object> temp = tempList.get(i);
                                // Each row always has a non-null distance by this point, because
                                // every branch above stores one. The else branch writes the same
                                // value back.
                                if (temp.get("distance") != null && !temp.get("distance").equals(""))
                                {
                                    temp.put("distance",
                                            StringUtils.mile2km(Double.parseDouble(temp.get("distance").toString())));
                                }
                                else
                                {
                                    temp.put("distance", temp.get("distance"));
                                }
                            }
                        }
                        // Sent only when success is "true", whether or not any rows came back.
                        mHandler.sendEmptyMessage(MSG_ROWNUM);
                    }
                    else
                    {
                        // The server's own "message" text is shown, and the current list stays as
                        // it was.
                        mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
                    }

                }
                catch (Exception e)
                {
                    // Covers JSON parse errors, missing keys and number parsing failures; the list
                    // is not cleared.
                    mHandler.obtainMessage(MSG_ERROR, "获取充电站/点失败，请重试！").sendToTarget();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                // msg may be null, and the handler then shows nothing.
                mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
            }
        });

    }

    /**
     * Created without an explicit Looper, it runs on the thread that built the activity, which is
     * where the adapter and stationList are changed.
     */
    Handler mHandler = new Handler()
                     {
                         @Override
                         public void handleMessage(Message msg)
                         {
                             switch (msg.what)
                             {
                             case MSG_ROWNUM:
                                 // Clearing happens even when tempList is null, so a second
                                 // MSG_ROWNUM without a new response empties the list.
                                 stationList.clear(); // 清空列表
                                 if (tempList != null)
                                 { // 将从后台查出的信息加充电站/点列表
                                     stationList.addAll(tempList);
                                     staAdapter.notifyDataSetChanged();
                                 }
                                 // Dropping the reference marks this response as consumed; the
                                 // next onSuccess starts a fresh list.
                                 tempList = null;
                                 break;
                             case MSG_ERROR:
                                 if (msg.obj != null)
                                 {
                                     UIHelper.ToastMessage(StationQueryActivity.this, msg.obj.toString());
                                 }
                                 break;
                             default:
                                 break;
                             }
                         }
                     };

    @Override
    protected void onDestroy()
    {
        // Dismisses a dialog that may still be showing if the activity is destroyed while a
        // request is in flight.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        super.onDestroy();
    }
    /** 返回 */
    public void backBtn(View view)
    {
        // Unregisters this activity from the application's own activity list before finishing.
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }

}
