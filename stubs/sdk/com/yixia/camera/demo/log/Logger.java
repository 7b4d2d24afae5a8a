package com.yixia.camera.demo.log;

import android.util.Log;

/** Stand-in for the camera SDK's log helper: writes through android.util.Log. */
public class Logger {
	private static final String TAG = "ralvatix";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
