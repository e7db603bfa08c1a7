/*
 * Loads stations from the server, shows each one as a marker on an AMap map, and moves the camera
 * to a single location fix of the device. onCreate sets up the map listeners and builds the
 * location client. It then adds two hidden panel fragments to one container and sends the first
 * station request. Clicking a marker fills the summary panel and stores the station in curPoint
 * and currMapPopupItem, which btnNavi and btnDetail read later. The filter grids write the chosen
 * dictionary values into three maps, and initOverlayPoint turns those maps into request
 * parameters. The static locData keeps the last good fix for distance and navigation.
 */
package com.dralavia.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.dralavia.R;
import com.dralavia.adpter.StationFilterAdpter;
import com.dralavia.amap.AMapNaviActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.PermissionActivity;
import com.dralavia.entity.SystemDictEntity;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.PermissionsChecker;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapNaviActivity extends PermissionActivity implements AMap.OnMapClickListener,
        AMapLocationListener, LocationSource, AMap.OnMarkerClickListener {
    /**
     * Static, so it is shared by every instance and outlives this activity. It stays null until
     * onLocationChanged gets a fix with error code 0, and every reader checks it for null before
     * use.
     */
    public static LatLng locData;
    private MapView mapView;
    private AMap aMap;
    private PermissionsChecker mPermissionsChecker;
    /**
     * Set only in onMarkerClick, and btnDetail reads it without a null check. A marker must
     * therefore have been clicked before the detail button is used.
     */
    private MapPopupItem currMapPopupItem;
    private MapNaviService mapNaviService;
    /**
     * Holds the selected station's position after the same offset that initOverlayPoint applies to
     * marker positions. It is the end point for navigation and distance.
     */
    private LatLng curPoint;
    /**
     * Request codes for the list and detail activities. onActivityResult handles both of them the
     * same way.
     */
    private static final int STATION_LIST = 1;
    private static final int STATION_DETAIL = 2;
    private MarkerDetailFragment markerDetail;
    private StationFilterFragment stationFilter;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private CustomProgressDialog dialog;
    /**
     * startLocation is called only when none of these permissions is missing.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private StationFilterAdpter adpterType;
    private StationFilterAdpter adpterStatus;
    private StationFilterAdpter adpterOrder;
    /**
     * Each map holds the selected filter entries, keyed by dictionary value and mapped to the
     * display name. Only the keys are sent, and choosing the same value twice keeps one entry.
     */
    private Map<String,String> mapType = new HashMap<String,String>();
    private Map<String,String> mapStatus = new HashMap<String,String>();
    private Map<String,String> mapOrder = new HashMap<String,String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_navi);

        pageName = "MapNaviActivity";
        mPermissionsChecker = new PermissionsChecker(this);
        mapNaviService = new MapNaviService(this);
        // Any exception from map setup, location setup, fragment setup or the first request is
        // printed, and onCreate goes on.
        try{
        mapView = (MapView) findViewById(R.id.map);
        // 此方法必须重写
        mapView.onCreate(savedInstanceState);
        // aMap is null on first creation, so the listeners and UI settings are attached once per
        // activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapClickListener(this);
            aMap.setOnMarkerClickListener(this);
            // Registering as the LocationSource makes the map call activate and deactivate on this
            // activity.
            aMap.setLocationSource(this);
            aMap.getUiSettings().setScaleControlsEnabled(true);
            aMap.getUiSettings().setZoomControlsEnabled(true);
            aMap.getUiSettings().setZoomPosition(2);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        // Order matters here. The client must exist before startLocation is called below, and the
        // fragments must exist before the request callbacks hide them through hiddenParkInfo.
        initLocation();
        initFragment();
        initOverlayPoint();

        }catch (Exception e){
            e.printStackTrace();
        }
        // Location starts here only when the permissions are already granted. Otherwise the first
        // fix waits for activate or pointLocation.
        if (!mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            mLocationClient.startLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity lifecycle calls forwarded to it to render correctly.
        mapView.onResume();
    }

    private void initFragment() {
        markerDetail = new MarkerDetailFragment();
        stationFilter = new StationFilterFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        // Both panels share the ll_park_info container and start hidden. Every later transaction
        // shows one and hides the other, or hides both, so at most one is visible.
        tran.add(R.id.ll_park_info, markerDetail, "markerDetail").hide(markerDetail)
                .add(R.id.ll_park_info, stationFilter, "stationFilter").hide(stationFilter);
        tran.commit();
    }

    private void initLocation() {
        // 初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调监听
        mLocationClient.setLocationListener(this);

        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位一次
        mLocationOption.setOnceLocation(true);
        // 设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(false);
        //设置超时时间
        mLocationOption.setHttpTimeOut(20000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map area closes whichever panel is open.
        getFragmentManager().beginTransaction().hide(stationFilter).hide(markerDetail).commit();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (aMap != null) {
            // The cast relies on initOverlayPoint having called setObject with a MapPopupItem on
            // every marker it adds.
            MapPopupItem mItem = (MapPopupItem) marker.getObject();
            // The same offset as the marker position. For example, a station at lat 30.0000 and
            // lng 120.0000 gives 29.9940 and 119.9935.
            curPoint = new LatLng(mItem.getLatitude() - 0.0060, mItem.getLongitude() - 0.0065);
            getFragmentManager().beginTransaction().show(markerDetail).hide(stationFilter).commit();
            TextView distance=(TextView)findViewById(R.id.txt_distance);
            TextView station_name=(TextView)findViewById(R.id.txt_station_name);
            TextView station_addr=(TextView)findViewById(R.id.txt_station_addr);
            TextView stake_total=(TextView)findViewById(R.id.txt_stake_total);
            TextView stake_free=(TextView)findViewById(R.id.txt_stake_free);
            // This placeholder stays when either the fix or the station point is missing.
            distance.setText("--米");
            if(curPoint!=null&&locData!=null){
                double dis=AMapUtils.getDistance(locData,curPoint);
                distance.setText(StringUtils.mile2km(dis));
            }
            station_name.setText(mItem.getName());
            station_addr.setText(mItem.getAddress());
            // An empty stake count is shown as 0 rather than left blank.
            stake_total.setText(StringUtils.isEmpty(mItem.getStake_num())?"桩总数：0":"桩总数："+mItem.getStake_num());
            stake_free.setText(StringUtils.isEmpty(mItem.getFree_num())?"空闲桩数：0":"空闲桩数："+mItem.getFree_num());
            currMapPopupItem = mItem;
        }
        // Returning true marks the click as consumed by this listener, so the map's default marker
        // handling does not run.
        return true;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        if (amapLocation != null) {
            // Only error code 0 counts as a fix. Any other code is just logged, and locData keeps
            // its previous value.
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                locData = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

                // 将地图移动到定位点并设置缩放级别
                CameraPosition cpNew = CameraPosition.fromLatLngZoom(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()), 10);
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpNew);
                aMap.moveCamera(cu);

            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    /**
     * The listener the map passes in is not stored. The position reaches the map only through the
     * camera move in onLocationChanged.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // When permissions are missing, a dialog explains them instead of starting location.
        if (!mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            mLocationClient.startLocation();
        } else {
            showMissingPermissionDialog("【手机存储和定位】");
        }
    }

    @Override
    public void deactivate() {
        // Destroys the client and clears both fields. initLocation runs only from onCreate, so the
        // client is not rebuilt here.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }

    /**
     * Removes every existing marker first, so the result always reflects only the latest response.
     */
    public void initOverlayPoint(){
        //获取站点列表
        if(aMap != null)
            aMap.clear();
        HttpUtils http = new HttpUtils();
        NetParams params=new NetParams();
        params.addBodyParameter("pageSize","-1");
        if(mapType.size()>0){
            // The value always starts with "-1", followed by each selected key in HashMap
            // iteration order. For example, keys 2 and 5 give "-1,2,5". The parameter is left out
            // when nothing is selected. The status and order parameters below are built the same
            // way.
            String type="-1";
            for(String in:mapType.keySet()){
                type=type+","+in;
            }
            params.addBodyParameter("type",type);
        }
        if(mapStatus.size()>0){
            String status="-1";
            for(String in:mapStatus.keySet()){
                status=status+","+in;
            }
            params.addBodyParameter("status",status);
        }
        if(mapOrder.size()>0){
            String order="-1";
            for(String in:mapOrder.keySet()){
                order=order+","+in;
            }
            params.addBodyParameter("order",order);
        }
        // The request is asynchronous. Markers appear only when onSuccess runs, and a failed
        // request leaves the map empty because it was cleared above.
        http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL+"f/app/navi/station/list",params,new RequestCallBack<String>(){
            @Override
            public void onStart() {
                // Each request creates a new progress dialog and overwrites the field, and both
                // outcome callbacks dismiss it.
                dialog = CustomProgressDialog.createDialog(MapNaviActivity.this);
                dialog.setMessage("请稍后……");
                dialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Both panels close after every response, because the markers they described were
                // cleared.
                hiddenParkInfo(null);
                String msg=responseInfo.result;
                try {
                    JSONObject jsonObject=new JSONObject(msg);
                    String success=jsonObject.getString("success");
                    // The flag is read as a string and compared with "true". Any other value skips
                    // both the markers and the dictionary.
                    if("true".equals(success)){
                        JSONArray ja=jsonObject.getJSONArray("data");
                        if(ja!=null&&ja.length()>0){
                            for (int i=0;i<ja.length();i++){
                                JSONObject object=ja.getJSONObject(i);
                                // Stations without lat or lng are skipped. Any other missing field
                                // throws JSONException, which stops the remaining stations and
                                // skips the dictionary save.
                                if(!object.isNull("lat")&&!object.isNull("lng")){
                                    MapPopupItem mItem = new MapPopupItem();
                                    mItem.setId(object.getString("id"));
                                    mItem.setStationno(object.getString("stano"));
                                    mItem.setAddress(object.getString("addr"));
                                    mItem.setName(object.getString("name"));
                                    mItem.setLatitude(Double.parseDouble(object.getString("lat")));
                                    mItem.setLongitude(Double.parseDouble(object.getString("lng")));
                                    mItem.setStake_num(object.getString("totalnum"));
                                    mItem.setFree_num(object.getString("freenum"));
                                    mItem.setOrder_num(object.getString("ordernum"));
                                    mItem.setImg(object.getString("img"));
                                    // The station's stored coordinates are kept unshifted in
                                    // mItem. Only the marker position gets the offset.
                                    LatLng  latlng= new LatLng(mItem.getLatitude() - 0.0060, mItem.getLongitude() - 0.0065);
                                    Marker marker= aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.power_station)))
                                            .position(latlng).draggable(false));

                                    // Each marker grows from zero to full size on both axes,
                                    // linearly over 1000 ms.
                                    Animation animation=new ScaleAnimation(0,1,0,1);
                                    animation.setInterpolator(new LinearInterpolator());
                                    // 设置动画持续时间
                                    animation.setDuration(1000);
                                    // 设置动画
                                    marker.setAnimation(animation);
                                    // 开始动画
                                    marker.startAnimation();
                                    // Attaches the station data that onMarkerClick reads back.
                                    marker.setObject(mItem);
                                }
                            }
                        }
                        // The dictionary is saved for showStationFilter, which reads the database
                        // before the resource fallback.
                        if(!jsonObject.isNull("dict")){
                            mapNaviService.saveSystemDict(jsonObject.getJSONObject("dict"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override

            public void onFailure(HttpException error, String msg) {
                // On failure the dialog closes and the panels hide, the same as on success, but no
                // markers are added.
                error.printStackTrace();
                if (dialog != null) {
                    dialog.dismiss();
                }
                hiddenParkInfo(null);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Fixes stop while paused, and onResume does not restart them.
        mLocationClient.stopLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The null check covers a client already destroyed in deactivate.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view's own state is saved along with the activity's state.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    public void blankClick(View v) {
        // 什么都不处理，防穿透点击事件
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request codes are handled. Any other result code, such as a cancel,
        // leaves the camera unchanged.
        if (requestCode == STATION_LIST || requestCode == STATION_DETAIL) {
            switch (resultCode) {
                case RESULT_OK:
                    // The coordinates come back as strings, and both must be non-empty before the
                    // camera moves.
                    String lgt=data.getStringExtra("lgt");
                    String lat=data.getStringExtra("lat");
                    if(!StringUtils.isEmpty(lgt)&&!StringUtils.isEmpty(lat)){
                        // The returned coordinates get the same offset as the markers, then the
                        // camera moves at zoom 12. For example, lat "30.0" and lgt "120.0" go to
                        // 29.994 and 119.9935.
                        CameraPosition cpNew = CameraPosition.fromLatLngZoom(new LatLng(Double.parseDouble(lat) - 0.0060, Double.parseDouble(lgt) - 0.0065), 12);
                        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpNew);
                        aMap.moveCamera(cu);
                    }
                    break;//跳出switch
                default:
                    break;
            }
        }
    }

    public void fetchStation(View v) {
        Intent intent=new Intent();
        // With no fix, int 0 is sent for both extras. With a fix, doubles are sent, so the extra's
        // type depends on this branch.
        if(locData==null){
            intent.putExtra("lgt",0);
            intent.putExtra("lat",0);
        }else {
            intent.putExtra("lgt",locData.longitude);
            intent.putExtra("lat",locData.latitude);
        }
        intent.setClass(this,StationListActivity.class);
        startActivityForResult(intent,STATION_LIST);
    }

    public void btnNavi(View view) {
        // Does nothing until both a fix and a selected marker exist.
        if (locData != null && curPoint != null) {
            Intent intent=new Intent();
            // The start is the device fix. The end is the shifted station point stored by
            // onMarkerClick.
            intent.putExtra("startlat",locData.latitude);
            intent.putExtra("startlon",locData.longitude);
            intent.putExtra("endlat",curPoint.latitude);
            intent.putExtra("endlon",curPoint.longitude);
            intent.setClass(this,AMapNaviActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The detail screen gets the unshifted coordinates as strings. When it returns them,
     * onActivityResult applies the offset.
     */
    public void btnDetail(View view) {
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putString("id",currMapPopupItem.getId());
        bundle.putString("lat",currMapPopupItem.getLatitude()+"");
        bundle.putString("lgt",currMapPopupItem.getLongitude()+"");
        bundle.putString("stano",currMapPopupItem.getStationno());
        bundle.putString("name",currMapPopupItem.getName());
        bundle.putString("addr",currMapPopupItem.getAddress());
        bundle.putString("img",currMapPopupItem.getImg());
        // Uses the same distance formatting and "--米" placeholder as the summary panel in
        // onMarkerClick.
        if(curPoint!=null&&locData!=null){
            bundle.putString("distance",StringUtils.mile2km(AMapUtils.getDistance(locData,curPoint)));
        }else {
            bundle.putString("distance","--米");
        }
        intent.putExtra("bundle",bundle);
        intent.setClass(this,StationDetailActivity.class);
        startActivityForResult(intent,STATION_DETAIL);
    }
    /**
     * Clears the selections and the grid states but sends no request. The map changes only after
     * filterStation runs.
     */
    public void resetFilter(View v){
        //重置查询条件，并将当前条件复位
        mapType.clear();
        mapStatus.clear();
        mapOrder.clear();
        if(adpterType!=null)
            adpterType.resetState();
        if(adpterStatus!=null)
            adpterStatus.resetState();
        if(adpterOrder!=null)
            adpterOrder.resetState();
    }
    /**
     * Sends a new request with whatever is currently selected in the three maps.
     */
    public void filterStation(View v){
        //按当前条件过滤请求站点
        initOverlayPoint();
    }
    /**
     * Without the permissions this does nothing, and no dialog is shown.
     */
    public void pointLocation(View v) {
        // 定位到当前点
        if (!mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            mLocationClient.startLocation();
        }
    }

    /**
     * Opening the panel discards the earlier selections and builds new adapters, so no choice
     * carries over between openings.
     */
    public void showStationFilter(View view) {
        //显示站点查询条件
        mapType.clear();
        mapStatus.clear();
        mapOrder.clear();

        final List<SystemDictEntity> chiceType=new ArrayList<SystemDictEntity>();
        final List<SystemDictEntity> chiceStatus=new ArrayList<SystemDictEntity>();
        final List<SystemDictEntity> chiceOrder=new ArrayList<SystemDictEntity>();

        getFragmentManager().beginTransaction().show(stationFilter).hide(markerDetail).commit();
        // Uses the database copy saved from the last server response, and falls back to the
        // bundled resources only when that copy is null or empty.
        List<SystemDictEntity> entityList=mapNaviService.findSystemDict();
        // 数据库中没有字典数据时从资源文件读取
        if(entityList==null||entityList.size()==0){
            entityList=mapNaviService.findSystemDictFromXml();
        }
        // Any entry whose type is neither "type" nor "status" goes into the order group.
        for(SystemDictEntity entity:entityList){
            if("type".equals(entity.getType())){
                chiceType.add(entity);
            }else if("status".equals(entity.getType())){
                chiceStatus.add(entity);
            }else{
                chiceOrder.add(entity);
            }
        }
        adpterType=new StationFilterAdpter(chiceType,this);
        adpterStatus=new StationFilterAdpter(chiceStatus,this);
        adpterOrder=new StationFilterAdpter(chiceOrder,this);
        GridView gridViewOrder = (GridView)MapNaviActivity.this.findViewById(R.id.gv_order);
        gridViewOrder.setAdapter(adpterOrder);
        gridViewOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // When chiceState returns true, the entry's value is added to the selection.
                // Otherwise it is removed. The status and type grids below use the same rule.
                boolean c=adpterOrder.chiceState(position);
                SystemDictEntity e=chiceOrder.get(position);
                if(c){
                    mapOrder.put(e.getValue(),e.getName());
                }else {
                    mapOrder.remove(e.getValue());
                }
            }
        });
        GridView gridViewStatus = (GridView)MapNaviActivity.this.findViewById(R.id.gv_status);
        gridViewStatus.setAdapter(adpterStatus);
        gridViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                boolean c=adpterStatus.chiceState(position);
                SystemDictEntity e=chiceStatus.get(position);
                if(c){
                    mapStatus.put(e.getValue(),e.getName());
                }else {
                    mapStatus.remove(e.getValue());
                }
            }
        });
        GridView gridViewType = (GridView)MapNaviActivity.this.findViewById(R.id.gv_type);
        gridViewType.setAdapter(adpterType);
        gridViewType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                boolean c=adpterType.chiceState(position);
                SystemDictEntity e=chiceType.get(position);
                if(c){
                    mapType.put(e.getValue(),e.getName());
                }else {
                    mapType.remove(e.getValue());
                }
            }
        });
    }

    public void hiddenParkInfo(View v) {
        // commitAllowingStateLoss lets this run from the network callbacks even after the activity
        // state has been saved, where a plain commit would throw.
        getFragmentManager().beginTransaction().hide(stationFilter).hide(markerDetail).commitAllowingStateLoss();
    }

    @Override
    protected void showMissingPermissionDialog(String string) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("帮助");
            builder.setMessage("当前应用缺少" + string + "权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 关闭对话框
                }
            });
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
