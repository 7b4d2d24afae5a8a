package org.czy.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

/**
 * Stand-in for the download helper: download(url, icon, title) fetches the URL on its own thread
 * into the public Downloads folder (file name from the URL), with a notification that shows the
 * progress, then opens the file when clicked, or tells that the download failed.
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

	public void download(final String url, final int icon, final String title) {
		new Thread() {
			@Override
			public void run() {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				int id = url.hashCode();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon)
						.setContentTitle(title).setContentText("正在下载").setOngoing(true).setProgress(100, 0, false);
				manager.notify(id, builder.build());
				String name = Uri.parse(url).getLastPathSegment();
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File file = new File(dir, name == null ? "download" : name);
				try {
					dir.mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(30000);
					if (connection.getResponseCode() >= 400) {
						throw new java.io.IOException("HTTP " + connection.getResponseCode());
					}
					int length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long done = 0;
					int shown = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						int percent = length > 0 ? (int) (done * 100 / length) : 0;
						if (percent >= shown + 5) {
							shown = percent;
							manager.notify(id, builder.setProgress(100, percent, false).setContentText(percent + "%").build());
						}
					}
					out.close();
					in.close();
					connection.disconnect();
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
					Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setContentText("下载完成");
				} catch (Exception e) {
					file.delete();
					builder.setContentText("下载失败");
				}
				manager.notify(id, builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true).build());
			}
		}.start();
	}
}
