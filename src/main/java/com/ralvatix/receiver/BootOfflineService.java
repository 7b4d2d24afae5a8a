/*
 * Runs as a started service that registers a receiver for the chat SDK's offline-message broadcast
 * and stops itself when that broadcast carries a "fromuser" array. After registering, it marks the
 * chat SDK as initialised and resumed. Destruction unregisters the same receiver instance.
 */
package com.ralvatix.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.yixia.camera.demo.log.Logger;

public class BootOfflineService extends Service {
	/**
	 * Inside this file the name means the nested BootReceiver below, which shadows the
	 * package-level class of the same name.
	 */
	BootReceiver receiver;
	
	@Override
	public IBinder onBind(Intent arg0) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d("offline service oncreate ...");
		receiver = new BootReceiver();
		IntentFilter offlineIntentFilter = new IntentFilter(EMChatManager.getInstance().getOfflineMessageBroadcastAction());
		registerReceiver(receiver, offlineIntentFilter);

		EMChat.getInstance().setAppInited();
		EMChatManager.getInstance().activityResumed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
    final class BootReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String[] fromuser = intent.getStringArrayExtra("fromuser");
			Logger.d("嘛呢个比");
			if(fromuser != null) {
				Logger.d("离线消息"+fromuser.length);
				Intent offlineIntent = new Intent(context, BootOfflineService.class);
				context.stopService(offlineIntent);
			}
		}
    }
}
