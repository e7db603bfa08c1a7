/*
 * Shows one favorited charging station, passed in the intent's "bundle" extra, as an animated
 * marker on an AMap view and offers navigation to it. A one-shot location request stores the
 * user's position in locData. It is started on resume or when the map activates its location
 * source, once permissions are present. Clicking the marker fills the info panel, sets curPoint
 * and computes the distance from locData. The navigation button starts AMapNaviActivity only when
 * both points are known. The map view follows the activity lifecycle, and the location client is
 * released on deactivate and on destroy.
 */
package com.dralavia.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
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
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.amap.AMapNaviActivity;
import com.dralavia.common.PermissionActivity;
import com.dralavia.map.AMapUtils;
import com.dralavia.map.MapPopupItem;
import com.dralavia.utils.PermissionsChecker;
import com.dralavia.utils.StringUtils;

/**
 * 收藏桩地图导航页
 */
public class FavMapNaviActivity extends PermissionActivity implements LocationSource, AMapLocationListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener {

	// 地图控件
	private MapView mapView;
	private AMap aMap;
	/**
	 * Created in initLocation and set to null by deactivate and onDestroy.
	 */
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;

	// 位置信息
	private LatLng locData;
	
	// 导航信息
	private LatLng curPoint;

	// 桩信息
	private TextView station_name = null;
	private TextView station_addr = null;
	private TextView stake_total = null;
	private TextView stake_free = null;
	private TextView distance = null;

	// 提示框
	private Dialog naviDialog = null;

	// 桩概要信息
	private LinearLayout ll_park_info = null;

	// 桩点
	private MapPopupItem currMapPopupItem;

	private PermissionsChecker mPermissionsChecker;
	/**
	 * When true, the next onResume or activate checks permissions; a false value skips one check
	 * and resets to true.
	 */
	private boolean isRequireCheck;
	private String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_map_navi);
		pageName = "FavMapNaviActivity";

		mPermissionsChecker = new PermissionsChecker(this);
		isRequireCheck = true;

		// 距离
		distance = (TextView)findViewById(R.id.txt_distance);

		// 桩信息
		station_name = (TextView)findViewById(R.id.txt_station_name);
		station_addr = (TextView)findViewById(R.id.txt_station_addr);
		stake_total = (TextView)findViewById(R.id.txt_stake_total);
		stake_free = (TextView)findViewById(R.id.txt_stake_free);

		// 桩点概要信息
		ll_park_info = (LinearLayout)findViewById(R.id.ll_park_info);

		// Any exception from map setup, location setup or the marker, such as a non-numeric lat,
		// is printed and the activity stays open with whatever was set up.
		try {
			mapView = (MapView)findViewById(R.id.map);
			// 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
			mapView.onCreate(savedInstanceState);

			// aMap is null on first creation, so listeners and UI controls are wired once here.
			if (aMap == null) {
				aMap = mapView.getMap();
				aMap.setOnMapClickListener(this);
				aMap.setOnMarkerClickListener(this);
				// Registering this activity as location source makes the map call activate and
				// deactivate.
				aMap.setLocationSource(this);

				aMap.getUiSettings().setScaleControlsEnabled(true);
				aMap.getUiSettings().setZoomControlsEnabled(true);
				aMap.getUiSettings().setMyLocationButtonEnabled(true);
			}

			// Must run before onResume, which calls startLocation on the client created here.
			initLocation();
			
			initOverlayPoint();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView.onResume()，实现地图生命周期管理
		mapView.onResume();

		// With the permissions present, each resume starts a fresh fix; otherwise they are
		// requested.
		if (isRequireCheck) {
			if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
				requestPermissions(PERMISSIONS);
			} else {
				mLocationClient.startLocation();
			}
		} else {
			isRequireCheck = true;
		}
	}

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		mLocationClient = new AMapLocationClient(getApplicationContext());
		mLocationClient.setLocationListener(this);

		mLocationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// Once-location gives a single fix per startLocation call, and the network request times
		// out after 20000 ms.
		mLocationOption.setOnceLocation(true);
		// 设置是否需要显示地址信息
		mLocationOption.setNeedAddress(false);
		mLocationOption.setHttpTimeOut(20000);

		mLocationClient.setLocationOption(mLocationOption);
	}

	/**
	 * 在地图上点击响应事件处理
	 */
	@Override
	public void onMapClick(LatLng point) {

		// 隐藏桩信息
		ll_park_info.setVisibility(View.GONE);
	}

	/**
	 * 标记点点击响应事件处理
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (null != aMap) {
			// The marker's object is the MapPopupItem attached by initOverlayPoint.
			MapPopupItem mItem = (MapPopupItem) marker.getObject();

			// Uses the same offsets as the marker position: lat 30.0, lng 120.0 gives 29.994,
			// 119.9935.
			curPoint = new LatLng(mItem.getLatitude() - 0.0060, mItem.getLongitude() - 0.0065);

			// The placeholder stays when no location fix has arrived yet.
			distance.setText("--米");
			if (curPoint != null && locData != null) {
				// 核算距离
				double dis = AMapUtils.getDistance(locData, curPoint);
				distance.setText(StringUtils.mile2km(dis));
			}

			station_name.setText(mItem.getName());
			station_addr.setText(mItem.getAddress());
			// An empty count shows a labelled zero; otherwise the raw value is shown as given.
			stake_total.setText(StringUtils.isEmpty(mItem.getStake_num()) ? "桩总数：0" : mItem.getStake_num());
			stake_free.setText(StringUtils.isEmpty(mItem.getFree_num()) ? "空闲桩数：0" : mItem.getFree_num());

			// 显示桩信息
			ll_park_info.setVisibility(View.VISIBLE);

			currMapPopupItem = mItem;
		}

		// Returning true marks the click as handled by this listener.
		return true;
	}

	/**
	 * 位置定位变化监听
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {

		if (amapLocation != null) {
			// Error code 0 is a successful fix; on error locData keeps its previous value and the
			// code is logged.
			if (amapLocation.getErrorCode() == 0) {
				locData = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
			} else {
				Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Same permission gate as onResume: with permissions present the client starts a fix.
		if (isRequireCheck) {
			if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
				requestPermissions(PERMISSIONS);
			} else {
				mLocationClient.startLocation();
			}
		} else {
			isRequireCheck = true;
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		if (mLocationClient != null) {
			// Releases the client and nulls it; only initLocation, run from onCreate, creates a
			// new one.
			mLocationClient.onDestroy();
			mLocationClient = null;
			mLocationOption = null;
		}
	}

	/**
	 * 初始化标记点
	 */
	public void initOverlayPoint() {
		if (null != aMap) {
			// 清除标记
			aMap.clear();
		}
		
		Bundle bundle = getIntent().getBundleExtra("bundle");
		// Without both coordinates no marker is added, so curPoint is never set and navigation
		// cannot start.
		if(StringUtils.isEmpty(bundle.getString("lat")) ||StringUtils.isEmpty(bundle.getString("lgt"))){
			return;
		}
		
		MapPopupItem item = new MapPopupItem();
		item.setId(bundle.getString("id"));
		item.setStationno(bundle.getString("stano"));
		item.setAddress(bundle.getString("addr"));
		item.setName(bundle.getString("name"));
		item.setLatitude(Double.parseDouble(bundle.getString("lat")));
		item.setLongitude(Double.parseDouble(bundle.getString("lgt")));
		item.setStake_num(bundle.getString("totalnum"));
		item.setFree_num(bundle.getString("freenum"));
		item.setOrder_num(bundle.getString("ordernum"));
		item.setImg(bundle.getString("img"));

		currMapPopupItem = item;
		
		// The offset position is used for both the camera, at zoom 12, and the marker.
		LatLng latlng = new LatLng(item.getLatitude() - 0.0060, item.getLongitude() - 0.0065);
		CameraPosition cpNew = CameraPosition.fromLatLngZoom(latlng, 12);
		CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cpNew);
		aMap.moveCamera(cu);
		
		// 添加标记
		Marker marker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.power_station))).position(latlng).draggable(false));

		// 动画效果
		Animation animation = new ScaleAnimation(0, 1, 0, 1);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		marker.setAnimation(animation);
		marker.startAnimation();
		// Attaching the item lets onMarkerClick read the station back from the marker.
		marker.setObject(item);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates while the page is not in the foreground.
		mLocationClient.stopLocation();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the mapView.onCreate call; the location client is then released if deactivate
		// has not done so.
		mapView.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
			mLocationClient = null;
			mLocationOption = null;
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards the bundle so the map view can save its own state.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void blankClick(View view) {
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

	/**
	 * 导航按钮
	 * 
	 * @param view
	 */
	public void btnNavi(View view) {
		// Both points are needed: locData comes from a location fix and curPoint from a marker
		// click.
		if(locData != null && curPoint != null){
			Intent intent = new Intent();
			intent.putExtra("startlat", locData.latitude);
			intent.putExtra("startlon", locData.longitude);
			intent.putExtra("endlat", curPoint.latitude);
			intent.putExtra("endlon", curPoint.longitude);
			intent.setClass(this, AMapNaviActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 详情按钮
	 * 
	 * @param view
	 */
	public void btnDetail(View view) {
		// Closes this page the same way as the back button.
		backBtn(null);
	}

	/**
	 * 收缩桩概要信息
	 * 
	 * @param view
	 */
	public void hiddenParkInfo(View view) {
		ll_park_info.setVisibility(View.GONE);
	}

}
