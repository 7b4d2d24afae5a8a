/*
 * Logs into the EaseMob chat server with the device guid and the password App holds. On success it
 * saves both values and marks App logged in; on error it marks App not logged in.
 */
package com.ralvatix.common;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.yixia.camera.demo.log.Logger;

/**
 * 用本机的账号(guid)登录聊天服务器；账号在第一次登录时由聊天服务器建立
 */
public class ChatLoginThread {

	public void chatLogin() {
		final App app = App.getInstance();
		final String userName = Common.getGuid(app);
		final String password = app.getPassword();
		EMChatManager.getInstance().login(userName, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				Logger.d("chat login success " + userName);
				app.saveHXId(userName);
				app.savePassword(password);
				app.setChatLogined(true);
			}

			@Override
			public void onError(int code, String message) {
				Logger.e("chat login error " + code + " " + message);
				app.setChatLogined(false);
			}
		});
	}
}
