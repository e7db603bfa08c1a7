/*
 * Plain holder for one station's marker data, with no logic of its own. All text fields, including
 * stake_num, free_num, order_num and img, are Strings and stay null until their setters run.
 */
package com.dralavia.map;

/**
 * 地图标记对应的充电站信息
 */
public class MapPopupItem {
	private String id;
	private String stationno;
	private String address;
	private String name;
	/**
	 * Coordinates are primitive doubles, so an item whose position was never set reads as 0.0, 0.0
	 * rather than null.
	 */
	private double latitude;
	private double longitude;
	private String stake_num;
	private String free_num;
	private String order_num;
	private String img;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStationno() {
		return stationno;
	}

	public void setStationno(String stationno) {
		this.stationno = stationno;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getStake_num() {
		return stake_num;
	}

	public void setStake_num(String stake_num) {
		this.stake_num = stake_num;
	}

	public String getFree_num() {
		return free_num;
	}

	public void setFree_num(String free_num) {
		this.free_num = free_num;
	}

	public void setOrder_num(String order_num) {
		this.order_num = order_num;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
