package com.easemob.chat;

import android.content.Context;

/**
 * Stand-in for the IM SDK's entry point: init binds the chat manager and its store to the app,
 * setAutoLogin(true) signs in again the account that signed in last on this device.
 */
public class EMChat {
	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().init(context.getApplicationContext());
	}

	public void setDebugMode(boolean debug) {
	}

	public void setAutoLogin(boolean autoLogin) {
		if (autoLogin) {
			EMChatManager.getInstance().autoLogin();
		}
	}

	/** Tells that the app has finished starting; nothing waits for it here. */
	public void setAppInited() {
	}
}
