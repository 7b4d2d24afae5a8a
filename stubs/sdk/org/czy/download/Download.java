package org.czy.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvatix.download.Downloader;

/**
 * Stand-in for the download helper, which the app calls only for its own update package:
 * download(url, icon, title) hands the URL to the app's update downloader
 * (com.ralvatix.download.Downloader: Downloads folder, progress notification, then the installer),
 * on the main thread, which that downloader needs, whichever thread calls.
 */
public class Download {
	private static Download instance;
	private final Context context;

	private Download(Context context) {
		this.context = context;
	}

	public static synchronized Download getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Download(context.getApplicationContext());
		}
		return instance;
	}

	public void download(final String url, int icon, String title) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new Downloader(context, url);
			}
		});
	}
}
