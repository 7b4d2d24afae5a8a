package com.easemob;

/**
 * Stand-in for the IM SDK's result callback of a sign-in
 * ({@link com.easemob.chat.EMChatManager#login}); called on the background thread that signed in.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);
}
