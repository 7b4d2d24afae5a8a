package com.baidu.location;

/**
 * Stand-in for the location SDK's options: the report interval (scan span, ms; under 1000 means
 * one report) and whether the address is wanted are used; the rest is kept only.
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	String coorType;
	int scanSpan;
	String prodName;
	LocationMode locationMode;
	boolean openGps;
	boolean needAddress;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
