/*
 * Reads the device's API level and reports whether the active network is connected, answering
 * false when the connectivity service or its active network info is null.
 */
package com.ralvatix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class AppTools {

	/**
	 * 系统的 API 版本号
	 */
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean netWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
