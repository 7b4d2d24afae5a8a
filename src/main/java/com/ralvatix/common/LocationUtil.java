/*
 * Wraps a Baidu LocationClient. doLocation creates and starts a client that reports a bd09ll fix
 * with an address every 2000 ms, with GPS on. stopLocation unregisters the listener and stops the
 * client. Only one client reference is kept, so a second doLocation replaces the first one's
 * reference.
 */
package com.ralvatix.common;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位：doLocation开始，每次定位结果交给listener，stopLocation结束
 */
public class LocationUtil {

	private LocationClient locationClient;

	public void doLocation(Context context, BDLocationListener listener) {
		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(listener);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setScanSpan(2000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.start();
	}

	/**
	 * Has no effect when no client is held, for example before doLocation or after an earlier
	 * stop.
	 */
	public void stopLocation(BDLocationListener listener) {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(listener);
			locationClient.stop();
			locationClient = null;
		}
	}
}
