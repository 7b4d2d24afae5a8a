package com.avos.avoscloud;

import android.content.Context;

/** Stand-in for the file store SDK's set-up: keeps the app's arguments; the store needs none. */
public class AVOSCloud {
	static Context context;
	static String applicationId;
	static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey) {
		AVOSCloud.context = context.getApplicationContext();
		AVOSCloud.applicationId = applicationId;
		AVOSCloud.clientKey = clientKey;
	}
}
