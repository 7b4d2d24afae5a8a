package com.baidu.location;

/** Stand-in for the location SDK's listener: told each report on the main looper. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
