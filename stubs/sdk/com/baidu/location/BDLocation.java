package com.baidu.location;

/**
 * Stand-in for the location SDK's report: where the device is, how sure (radius, metres), and
 * the address parts that Android's Geocoder gave. Without a position latitude and longitude are
 * Double.MIN_VALUE, which is what the app's listeners check.
 */
public class BDLocation {
	static final int TYPE_NONE = 0;
	static final int TYPE_GPS = 1;
	static final int TYPE_NETWORK = 2;

	int locType = TYPE_NONE;
	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	float radius;
	String addrStr;
	String province;
	String city;
	String district;

	/** 1: from the GPS provider, 2: from the network provider, 0: no position known. */
	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
