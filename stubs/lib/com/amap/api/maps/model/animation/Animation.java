/* 高德 3D 地图 SDK 的替身：标记动画，只保存所给的设置。 */
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {
	private Interpolator interpolator;
	private long duration;

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
