package com.avos.avoscloud;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the file store SDK's file: a file that the backend stand-in's file store holds
 * under an id (http://service.example/file.aspx, protocol at the top of
 * stubs/server/.../FileCalls.java). The blocking calls run on the caller's thread; the
 * background ones on their own thread, with the callback on the main looper.
 */
public class AVFile {
	static final String FILE_URL = "http://service.example/file.aspx";

	private final String objectId;

	private AVFile(String objectId) {
		this.objectId = objectId;
	}

	/** The file stored under the id; FileNotFoundException when the store holds none. */
	public static AVFile withObjectId(String objectId) throws AVException, FileNotFoundException {
		JSONObject answer;
		try {
			answer = new JSONObject(new String(get("info", objectId), "UTF-8"));
		} catch (Exception e) {
			throw new AVException(AVException.CONNECTION_FAILED, String.valueOf(e));
		}
		if (!answer.optBoolean("success")) {
			throw new FileNotFoundException(objectId + ": " + answer.optString("msg"));
		}
		return new AVFile(objectId);
	}

	public static void withObjectIdInBackground(final String objectId, final GetFileCallback<AVFile> callback) {
		new Thread() {
			@Override
			public void run() {
				AVFile file = null;
				AVException failure = null;
				try {
					file = withObjectId(objectId);
				} catch (FileNotFoundException e) {
					failure = new AVException(AVException.OBJECT_NOT_FOUND, e.getMessage());
				} catch (AVException e) {
					failure = e;
				}
				final AVFile found = file;
				final AVException error = failure;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.done(found, error);
					}
				});
			}
		}.start();
	}

	public byte[] getData() throws AVException {
		try {
			return get("get", objectId);
		} catch (FileNotFoundException e) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, e.getMessage());
		} catch (IOException e) {
			throw new AVException(AVException.CONNECTION_FAILED, String.valueOf(e));
		}
	}

	public void getDataInBackground(final GetDataCallback callback) {
		new Thread() {
			@Override
			public void run() {
				byte[] data = null;
				AVException failure = null;
				try {
					data = getData();
				} catch (AVException e) {
					failure = e;
				}
				final byte[] bytes = data;
				final AVException error = failure;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.done(bytes, error);
					}
				});
			}
		}.start();
	}

	/** GETs one call of the file store; a file's bytes, or an error when it answers JSON instead. */
	private static byte[] get(String action, String objectId) throws IOException {
		URL url = new URL(FILE_URL + "?action=" + action + "&id=" + URLEncoder.encode(objectId, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(30000);
		try {
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			String type = connection.getContentType();
			if ("get".equals(action) && (type == null || !type.startsWith("application/octet-stream"))) {
				throw new FileNotFoundException("no file " + objectId + ": " + out.toString("UTF-8"));
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
