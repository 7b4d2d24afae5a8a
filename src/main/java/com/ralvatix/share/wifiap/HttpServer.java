/*
 * Serves one installation package over plain HTTP to anything that connects on port 8088. await
 * picks the package from the webroot cache folder, opens the server socket and blocks, handing
 * each accepted connection to its own thread, which runs send. close, called from another thread,
 * sets the flag and closes the socket, so accept throws and await ends. await and close share a
 * lock, so a close that comes before the socket exists stops await from opening it.
 */
package com.ralvatix.share.wifiap;

import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.yixia.camera.demo.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 热点上的小网页服务器：连上热点的手机打开 http://本机IP:8088 即可下载本应用的安装包(webroot里的
 * 名字_会员号.apk；名字里的号码到了对方手机上就是推荐人，见 Common.getLinePersonName)
 */
public class HttpServer {

	public static final int PORT = 8088;

	private ServerSocket serverSocket;
	private boolean closed;

	/**
	 * 接收请求，直到 close()；每个请求都回应安装包
	 */
	public void await() {
		File apk = null;
		// If several .apk files are present, the last one in the listing is served.
		for (File file : Common.getCacheDir(App.getInstance(), "webroot").listFiles()) {
			if (file.getName().endsWith(".apk")) {
				apk = file;
			}
		}
		final File webFile = apk;
		try {
			synchronized (this) {
				if (closed) {
					return;
				}
				serverSocket = new ServerSocket(PORT);
			}
			while (!closed) {
				// After close, accept throws and the loop ends through the catch below.
				final Socket socket = serverSocket.accept();
				new Thread() {
					@Override
					public void run() {
						send(socket, webFile);
					}
				}.start();
			}
		} catch (IOException e) {
			Logger.d("http server stop: " + e);
		}
	}

	public synchronized void close() {
		closed = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void send(Socket socket, File apk) {
		InputStream in = null;
		try {
			// 读完请求头(到空行为止)，请求的路径不管
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			// Reads up to the blank line so the request is fully consumed before replying; the
			// requested path is ignored.
			while ((line = reader.readLine()) != null && line.length() > 0) {
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\n"
					+ "Content-Type: application/vnd.android.package-archive\r\n"
					+ "Content-Length: " + apk.length() + "\r\n"
					+ "Content-Disposition: attachment; filename=\"" + apk.getName() + "\"\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
			in = new FileInputStream(apk);
			byte[] buffer = new byte[8192];
			int len;
			// Streams the file in 8 KB chunks until read reports end of file.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			Logger.e("http server send: " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				// Closing the socket ends the response, matching the Connection: close header.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
