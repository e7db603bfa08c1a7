/* 高德定位 SDK 的替身（一台设备，不重建）：一次定位的结果。 */
package com.amap.api.location;

/**
 * Unlike the SDK class, this does not extend Location.
 */
public class AMapLocation {
	private final int errorCode;
	private final String errorInfo;
	private final double latitude;
	private final double longitude;

	AMapLocation(int errorCode, String errorInfo, double latitude, double longitude) {
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
