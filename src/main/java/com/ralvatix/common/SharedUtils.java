/*
 * Reads and writes the no-message-notify flag, stored as the text "true" or "false" through
 * SharedPreferencesUtil.
 */
package com.ralvatix.common;

import android.content.Context;

import com.ralvatix.util.SharedPreferencesUtil;

/**
 * 存在 SharedPreferences 中的设置
 */
public class SharedUtils {

	private static final String NO_MSG_NOTIFY = "no_msg_notify";

	/**
	 * 是否关闭了新消息提醒；没设置过时为 false(提醒)，各类用户相同
	 * @param userType 用户类型，见 UserInfo
	 */
	public static boolean getMsgNotify(Context context, int userType) {
		// parseBoolean gives false for a missing value or any text other than "true" (case
		// ignored).
		return Boolean.parseBoolean(SharedPreferencesUtil.getInstance(context).getData(NO_MSG_NOTIFY));
	}

	public static void setMsgNotify(Context context, boolean noMsgNotify) {
		SharedPreferencesUtil.getInstance(context).SaveData(NO_MSG_NOTIFY, String.valueOf(noMsgNotify));
	}
}
