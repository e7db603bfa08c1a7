/*
 * Computes great-circle distance in metres with the haversine formula on a sphere of radius
 * 6378137 m; e.g. 1 degree of longitude along the equator gives about 111319 m.
 */
package com.dralavia.map;

import com.amap.api.maps.model.LatLng;

/**
 * 地图工具
 */
public class AMapUtils {
	private static final double EARTH_RADIUS = 6378137;

	/**
	 * 两点间的球面距离（米）
	 */
	public static double getDistance(LatLng start, LatLng end) {
		double lat1 = Math.toRadians(start.latitude);
		double lat2 = Math.toRadians(end.latitude);
		double a = Math.sin((lat2 - lat1) / 2);
		double b = Math.sin(Math.toRadians(end.longitude - start.longitude) / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a * a + Math.cos(lat1) * Math.cos(lat2) * b * b));
	}
}
