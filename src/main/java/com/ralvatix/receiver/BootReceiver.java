/*
 * On any broadcast delivered to it, it logs the action, triggers the chat login and starts
 * BootOfflineService. The static chatLogin can also be called without a broadcast.
 */
package com.ralvatix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvatix.common.ChatLoginThread;
import com.yixia.camera.demo.log.Logger;

public class BootReceiver extends BroadcastReceiver {
	public static void chatLogin() {
		new ChatLoginThread().chatLogin();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("已开机??" + intent.getAction());
		// 登录聊天，离线消息由BootOfflineService接收
		chatLogin();
		context.startService(new Intent(context, BootOfflineService.class));
	}
}
