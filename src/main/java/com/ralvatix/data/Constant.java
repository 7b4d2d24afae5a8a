/*
 * Shared app-wide flags and key strings.
 */
package com.ralvatix.data;

public class Constant {

	// 是否打开Log
	public static final boolean DEBUG_MODE = true;

	// 判断是否来自于 eg: 报单通知中的要同的通知与其他的通知消息
	public static final String STATUSCODE = "statusCode";
	/**
	 * Key string; its value is what callers match on.
	 */
	public static final String GET_BLE_LIST = "get_ble_list";
}
