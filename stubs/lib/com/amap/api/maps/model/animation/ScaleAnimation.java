/* 高德 3D 地图 SDK 的替身：缩放动画。 */
package com.amap.api.maps.model.animation;

public class ScaleAnimation extends Animation {
	private final float fromX, toX, fromY, toY;

	public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
		this.fromX = fromX;
		this.toX = toX;
		this.fromY = fromY;
		this.toY = toY;
	}
}
