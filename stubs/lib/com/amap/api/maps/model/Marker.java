/* 高德 3D 地图 SDK 的替身：地图上的标记，保存选项、附带对象与动画。 */
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

public class Marker {
	private final MarkerOptions options;
	private Object object;
	private Animation animation;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	/**
	 * Plays nothing; only reports whether an animation was set.
	 */
	public boolean startAnimation() {
		return animation != null;
	}
}
