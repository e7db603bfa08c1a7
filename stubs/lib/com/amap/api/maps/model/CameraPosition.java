/* 高德 3D 地图 SDK 的替身：镜头位置（中心点与缩放级别）。 */
package com.amap.api.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	/**
	 * Takes only a target and a zoom; the SDK's constructor also takes a tilt and a bearing.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom);
	}
}
