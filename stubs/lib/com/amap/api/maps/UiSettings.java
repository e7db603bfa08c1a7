/* 高德 3D 地图 SDK 的替身：地图控件的设置，只保存所给的值。 */
package com.amap.api.maps;

public class UiSettings {
	private boolean scaleControlsEnabled;
	private boolean zoomControlsEnabled = true;
	private int zoomPosition;
	private boolean myLocationButtonEnabled;

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomPosition(int position) {
		zoomPosition = position;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
