package com.ralvatix.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.ralvatix.data.UserInfo;
import com.yixia.camera.demo.log.Logger;

/**
 * 技师在线的服务：开始时把技师的状态设为空闲(2)，随应用退出而停止
 */
public class HeartService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		App.getInstance().setHeartService(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			@Override
			public void run() {
				if (App.getInstance().getUserInfo().getUserType() == UserInfo.JISHI) {
					String state = Common.getNetString(App.getInstance(), "http://service.example/member.aspx",
							new String[] {"action", "setcurrentstate", "state", "2"});
					Logger.d("heart service free " + state);
				}
			}
		}.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		App.getInstance().setHeartService(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
