package com.ralvatix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yixia.camera.demo.log.Logger;

public class BootReceiver extends BroadcastReceiver {
	public static void chatLogin() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("已开机??" + intent.getAction());
	}
}
