/*
 * 高德定位 SDK 的替身（一台设备，不重建）：startLocation 在主线程上报平台 LocationManager
 * 最近一次的已知位置（GPS，其次网络）；没有位置或没有权限时上报错误码 12。
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private final Context context;
	private AMapLocationListener listener;
	private AMapLocationClientOption option;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * The option is only stored here; the SDK applies its interval and mode.
	 */
	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	/**
	 * Reports the last known fix once, unlike the SDK's ongoing positioning.
	 */
	public void startLocation() {
		final AMapLocation result = locate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLocationChanged(result);
				}
			}
		});
	}

	private AMapLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return new AMapLocation(0, "success", location.getLatitude(), location.getLongitude());
				}
			}
		} catch (SecurityException e) {
			return new AMapLocation(12, "缺少定位权限", 0, 0);
		}
		return new AMapLocation(12, "定位失败", 0, 0);
	}

	public void stopLocation() {
		handler.removeCallbacksAndMessages(null);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
