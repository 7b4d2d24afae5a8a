/*
 * Stores and reads string values in the app preference file guozuyin through one shared instance.
 * getInstance keeps the first context it is given, and each read or write reopens the file by
 * name.
 */
package com.ralvatix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储工具类
 */
public class SharedPreferencesUtil {
	public static final String SHAREDPREFERENCES_NAME = "guozuyin";
	/**
	 * Same value as Context.MODE_PRIVATE.
	 */
	public static final int MODE_PRIVATE = 0x00000000;

	public static SharedPreferencesUtil instance;
	Context context;

	public static SharedPreferencesUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;

	}

	public SharedPreferencesUtil(Context context) {
		this.context = context;

	}

	// 写数据
	public void SaveData(String sid, String value) {
		SharedPreferences share = context.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString(sid, value);
		// commit writes the change before returning.
		edit.commit();
	}

	// 读数据
	public String getData(String sid) {
		SharedPreferences share = context.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// A missing key reads as an empty string, not null.
		return share.getString(sid, "");
	}
}
