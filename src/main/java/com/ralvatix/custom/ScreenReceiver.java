/*
 * Reports a busy or free state to the member service when the screen turns off or on. Each
 * broadcast increments mainID and starts a daemon thread that carries that value. Screen-off takes
 * a Wi-Fi lock and runs ToBusyThread; any other action releases the lock and runs ToFreeThread.
 * Both threads sleep a configured delay, wait for a connection, and post their state only if no
 * newer broadcast has changed mainID meanwhile, so the latest event wins. The wake lock, the
 * connectivity manager and the counters are receiver fields shared with these threads.
 */
package com.ralvatix.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.yixia.camera.demo.log.Logger;

public class ScreenReceiver extends BroadcastReceiver {
	
	private PowerManager.WakeLock mLock;
	private WifiManager.WifiLock wifiLock;
	private ConnectivityManager cm;
	/**
	 * Set by the threads: 1 while busy is pending, 2 once busy is sent, 3 while free is pending, 0
	 * when free.
	 */
	private int screenState =  0;
	private int mainID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.e("screen receiver = " + intent.getAction());
		// Generation counter that lets each thread tell whether it has been superseded; it resets
		// to 0 at Integer.MAX_VALUE instead of overflowing.
		mainID++;
		if(mainID == Integer.MAX_VALUE){
			mainID = 0;
		}
		// Any other action, not only screen-on, goes to the free branch.
		if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){   //屏幕灭
			takeWifiLock(context);
			// Created once and shared by both thread types; its tag comes from whichever event
			// arrived first.
			if(mLock == null){
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "to_busy");
			}
			ToBusyThread t = new ToBusyThread(mainID);
			Thread th = new Thread(t);
			th.setDaemon(true);
			th.start();
		}else{
			releaseWifiLock();
			if(mLock == null){
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "to_free");
			}
			ToFreeThread t = new ToFreeThread(mainID);
			Thread th = new Thread(t);
			th.setDaemon(true);
			th.start();
			screenState = 0;
			
		}
	}
	
	private void takeWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Not reference-counted, so repeated acquires from several screen-off events are
            // undone by a single release.
            wifiLock = manager.createWifiLock("SwiFTP");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }
	private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            // Cleared so that the next screen-off creates a new lock.
            wifiLock = null;
        }
    }
	
	final class ToBusyThread implements Runnable {
		private int id;
		
		public ToBusyThread(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			screenState = 1;
			// Held through the delay and the network wait so the CPU keeps running, and released
			// at the end whether or not a report was sent.
			mLock.acquire();
			try {
				Thread.sleep(App.getInstance().getSysConfig().getLightToDark());
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// A broadcast that arrived during the sleep changes mainID, and this stale thread then
			// skips reporting.
			if(id == mainID){  // 还在被标记为busy
				if(cm == null) cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wi = cm.getActiveNetworkInfo();
				// Like the free path, this loop stops waiting as soon as a newer event replaces this
				// one.
				while((wi == null || !wi.isConnected()) && id == mainID){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					wi = cm.getActiveNetworkInfo();
				}
				// Checked again because another event may arrive while waiting for a connection.
				if(id == mainID){
					screenState = 2;
					String stateString = Common.getNetString(App.getInstance(),
							"http://service.example/member.aspx", new String[]{"action",
							"setcurrentstate", "state", "3"});
					Logger.e("to busy " + stateString);
					saveLog(stateString,"busy.txt");
				}
			}
			mLock.release();
			}
		}
	
	final class ToFreeThread implements Runnable {
		private int id;

		public ToFreeThread(int id) {
			this.id = id;
		}
		@Override
		public void run() {
			screenState = 3;
			mLock.acquire();
			try {
				Thread.sleep(App.getInstance().getSysConfig().getDrakToLight());
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(cm == null) cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wi = cm.getActiveNetworkInfo();
			while((wi == null || !wi.isConnected()) && id == mainID){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wi = cm.getActiveNetworkInfo();
			}
			if(id == mainID){  // 还在被标记为free
				screenState = 0;
				String stateString = null;
				int i = 0;
				// Up to 50 attempts, 2 seconds apart; an empty response counts as failure, so
				// retry sleeps can add up to about 100 seconds.
				for(;i<50;i++){
					stateString = Common.getNetString(App.getInstance(),
					"http://service.example/member.aspx", new String[]{"action",
					"setcurrentstate", "state", "2"});
					if(stateString.length() > 0){  // 成功
						break;
					}else{  // 失败
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				saveLog(stateString,"free.txt");
				// i is the index of the successful attempt, or 50 when every attempt returned
				// empty.
				Logger.e(i + " to free " + stateString);
			}
			mLock.release();
		}
	}
	
	public static void saveLog(String txt,String fileName){
	}
}
