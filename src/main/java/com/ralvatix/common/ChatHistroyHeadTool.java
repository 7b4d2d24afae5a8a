/*
 * Shows a chat partner's avatar in an ImageView. A cached file that decodes is used at once.
 * Otherwise a worker thread fetches the member's image_path and an ImageRequest is queued on the
 * main thread. The loaded bitmap is shown, put into ImageCache under the guid, and written back to
 * the file as PNG.
 */
package com.ralvatix.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.hx.chat.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天记录里对方的头像：有缓存文件时用文件，否则取对方资料里的头像下载到文件
 */
public class ChatHistroyHeadTool {

	public void getChatHead(final App app, final ImageView imageView, final File headFile, final String guid) {
		if (headFile.exists()) {
			Bitmap head = BitmapFactory.decodeFile(headFile.getPath());
			// A file that exists but does not decode falls through to the download, which
			// overwrites it.
			if (head != null) {
				ImageCache.getInstance().put(guid, head);
				imageView.setImageBitmap(head);
				return;
			}
		}
		// Created on the calling thread but bound to the main looper, so the posted request and
		// its listener run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String path = null;
				try {
					path = new JSONObject(Common.getMemberString(Common.getRealGuid(guid), null)).getJSONObject("msg").getString("image_path");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With no avatar path or an unreadable member reply, the view keeps whatever image
				// it already had.
				if (path == null || path.length() == 0) {
					return;
				}
				// A relative path gets the media host put in front; an absolute http or https URL
				// is used as it is.
				if (!path.startsWith("http")) {
					path = "http://media.app.example" + path;
				}
				final String url = path;
				// The head size is passed as both the maximum width and the maximum height of the
				// decoded bitmap.
				final int size = app.getResources().getDimensionPixelSize(R.dimen.head_size);
				handler.post(new Runnable() {
					@Override
					public void run() {
						app.addRequest(new ImageRequest(url, new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								ImageCache.getInstance().put(guid, response);
								imageView.setImageBitmap(response);
								try {
									OutputStream out = new FileOutputStream(headFile);
									response.compress(Bitmap.CompressFormat.PNG, 100, out);
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}, size, size, Bitmap.Config.ARGB_8888, null));
					}
				});
			}
		}.start();
	}
}
