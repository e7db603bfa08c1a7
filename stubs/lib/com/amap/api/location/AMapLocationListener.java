/* 高德定位 SDK 的替身：定位回调。 */
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
