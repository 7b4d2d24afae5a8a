/*
 * Bundles a location (latitude, longitude, detailed address, position text) with a list of nearby
 * technicians. The constructor sets the location, and the list is attached later through
 * setJishis.
 */
package com.ralvatix.data;

import java.util.List;

/**
 * 用来保存在通知中的技师资料和当前的位置信息
 * 
 *
 */
public class LoadFirstData {
	// 经纬度的对应关系
	private double latitude;
	/**
	 * Longitude value, stored under this spelling; the getter keeps it.
	 */
	private double longtitude;
	// 详细地址
	private String detailaddr;
	// 执行工作
	private String position;
	// 周围的技师数据
	private List<JishiInfo> jishis;

	/**
	 * jishis is not set here, so getJishis returns null until setJishis is called.
	 */
	public LoadFirstData(double lat, double longtu, String detailaddr, String position) {
		this.latitude = lat;
		this.longtitude = longtu;
		this.detailaddr = detailaddr;
		this.position = position;
	}

	public String getDetailaddr() {
		return detailaddr;
	}

	public void setDetailaddr(String detailaddr) {
		this.detailaddr = detailaddr;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
	public double getLatitude() {
		return latitude;
	}

	public List<JishiInfo> getJishis() {
		return jishis;
	}

	public double getLongtitude() {
		return longtitude;
	}

	public void setJishis(List<JishiInfo> jishis) {
		this.jishis = jishis;
	}

	

}
