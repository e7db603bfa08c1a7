/* 高德定位 SDK 的替身：定位参数，只保存所给的设置。 */
package com.amap.api.location;

public class AMapLocationClientOption {
	/**
	 * The real SDK also has Battery_Saving and Device_Sensors.
	 */
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private AMapLocationMode locationMode;
	private boolean onceLocation;
	private boolean needAddress = true;
	private long httpTimeOut;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
		return this;
	}

	public AMapLocationClientOption setOnceLocation(boolean once) {
		onceLocation = once;
		return this;
	}

	public AMapLocationClientOption setNeedAddress(boolean need) {
		needAddress = need;
		return this;
	}

	public AMapLocationClientOption setHttpTimeOut(long timeOut) {
		httpTimeOut = timeOut;
		return this;
	}
}
