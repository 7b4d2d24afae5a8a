/*
 * Runs a daemon worker thread that takes queued requests one at a time, sends each through
 * Common.getNetString and shows the server's msg text as a long toast posted to the given Handler.
 * An empty reply keeps the same request for a retry, pausing 5 seconds when a network is up or
 * waiting on this object's monitor when none is. addNetBloack feeds the queue, and setExit lets
 * the loop end once the queue is empty.
 */
package com.ralvatix.netpoll;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.ralvatix.common.Common;
import com.ralvatix.custom.MyToast;
import com.yixia.camera.demo.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NetPool extends Thread {

	private Handler handler;
	private LinkedBlockingQueue<NetInterface> netLinkedBloacks;
	private Application app;
	private boolean exit;

	public NetPool(Application app, Handler handler) {
		this.setDaemon(true);
		this.app = app;
		this.handler = handler;
		netLinkedBloacks = new LinkedBlockingQueue<NetPool.NetInterface>();
	}

	@Override
	public void run() {
		NetInterface netRequest = null;
		int count = 0;
		// The loop ends only when exit is set and no requests remain queued.
		while (!exit || netLinkedBloacks.size() > 0) {
			// A request that got an empty reply stays in netRequest, so take() is skipped and the
			// request is retried, and count restarts at 0 only for a newly taken request.
			if (netRequest == null) {
				try {
					netRequest = netLinkedBloacks.take();
					count = 0;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (netRequest != null) {
				String netString = Common.getNetString(app,
						netRequest.url, netRequest.pairs, netRequest.userDes);
				// pairs must hold at least two entries, since index 1 is logged for every request.
				Logger.d("net poll String ="+netRequest.pairs[1]+"  = "+ netString);
				if (netString.length()>0) {
					JSONObject json = null;
					try {
						json = new JSONObject(netString);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (json!=null) {
						try {
							if (json.getBoolean("success")) {
								String msg = json
										.getString("msg");
								if (!(msg == null || msg.length() <= 0)) {
									final String message = msg;
									handler.post(new Runnable() {
										@Override
										public void run() {
											MyToast
													.showToast(
															app,
															message,
															Toast.LENGTH_LONG);
										}
									});
								}
							} else {
								String msg = json
										.getString("msg");
								if (msg != null && msg.trim().length() > 0
										&& !msg.contains("认证串格式不正确")) {
									final String message = msg;
									handler.post(new Runnable() {
										@Override
										public void run() {
											MyToast
													.showToast(
															app,
															message,
															Toast.LENGTH_LONG);
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Any non-empty reply ends the request without a retry, even one that is not
					// JSON or has no msg.
					netRequest = null;
				} else {
					count++;
					// count reaches 5 on the fifth empty reply in a row, which drops the request,
					// though the pause below still runs once.
					if (count> 4) {
						netRequest = null;
					}
					
					ConnectivityManager connectivityManager = (ConnectivityManager) app
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					if (activeNetInfo != null && activeNetInfo.isAvailable()) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						synchronized (this) {
							try {
								// Blocks until another thread calls notify or notifyAll on this
								// NetPool object.
								this.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}
			}

		}
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	/**
	 * The queue is unbounded, so adding never blocks the caller.
	 */
	public void addNetBloack(String url,String[] pairs,boolean des){
		this.netLinkedBloacks.add(new NetInterface(url, pairs, des));
	}
	private class NetInterface {
		public String url;
		public String[] pairs;
		public boolean userDes;

		public NetInterface(String url,String[] pairs,boolean des) {
			this.url = url;
			this.pairs = pairs;
			this.userDes = des;
		}
	}
}
