/*
 * Runs one background thread per service instance. For a jishi user it first posts the free state,
 * then loops: post a heartbeat, then sleep for the interval the reply gives. A ScreenReceiver for
 * screen on and off is registered for the service's lifetime, and App holds a reference to the
 * service between onCreate and onDestroy.
 */
package com.ralvatix.chat.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.ralvatix.custom.ScreenReceiver;
import com.ralvatix.data.UserInfo;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 技师在线的服务：开始时把技师的状态设为空闲(2)，之后按后台给的间隔发心跳，让后台知道技师还在线；
 * 亮屏灭屏时报告空闲/忙(ScreenReceiver)；随应用退出而停止
 */
public class HeartService extends Service {

	private ScreenReceiver screenReceiver;
	private Thread heartThread;

	@Override
	public void onCreate() {
		super.onCreate();
		App.getInstance().setHeartService(this);
		screenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands do nothing while the thread exists, so repeated startService calls
		// never start a second heartbeat loop.
		if (heartThread != null) {
			return START_STICKY;
		}
		heartThread = new Thread() {
			@Override
			public void run() {
				if (App.getInstance().getUserInfo().getUserType() == UserInfo.JISHI) {
					String state = Common.getNetString(App.getInstance(), "http://service.example/member.aspx",
							new String[] {"action", "setcurrentstate", "state", "2"});
					Logger.d("heart service free " + state);
				}
				// The interval starts at 60 seconds. A reply that is not JSON with an integer
				// interval keeps the previous value, so a first bad reply still sleeps 60 seconds.
				int interval = 60;
				while (!isInterrupted()) {
					String beat = Common.getNetString(App.getInstance(), "http://service.example/member.aspx",
							new String[] {"action", "heartbeat"});
					Logger.d("heart beat " + beat);
					try {
						interval = new JSONObject(beat).getInt("interval");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// Seconds are converted to milliseconds in long arithmetic, so a large
						// interval cannot overflow int.
						Thread.sleep(interval * 1000L);
					} catch (InterruptedException e) {
						// An interrupt from onDestroy that lands during the sleep ends the thread
						// here.
						return;
					}
				}
			}
		};
		heartThread.start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (heartThread != null) {
			heartThread.interrupt();
		}
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(screenReceiver);
		App.getInstance().setHeartService(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
