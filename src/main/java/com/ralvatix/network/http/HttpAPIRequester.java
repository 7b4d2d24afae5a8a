/*
 * Sends HTTP GET, POST and DELETE requests on a shared thread pool and reports each result to the
 * caller's Handler as a Message. Success gives what 200, with the body in obj and under the bundle
 * key data. Failure gives what 404 with the url and, for timeouts, an errorMsg. The execute
 * methods check connectivity first and, when offline, send 404 at once and show a toast on the
 * calling thread. httpGet, httpDelete and httpPost build requests from a map, skip null values and
 * read the body as UTF-8, while the upload methods post raw bytes with HttpURLConnection and
 * return null or an empty string instead of throwing.
 */
package com.ralvatix.network.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ralvatix.chat.App;
import com.ralvatix.util.AppTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpAPIRequester {

	public final static String TAG = "HttpAPIRequester";

	private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Because the work queue is unbounded, the pool never grows past its single core thread, so
	 * queued requests run one after another.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 4,
			20, TimeUnit.SECONDS, queue);

	/**
	 * 普通的get laodsift，不弹loading的
	 */
	public static void executeGet(final HashMap<String, String> params,
			final String url, final Handler myHanlder,String sessiontype) {
		// The Message is taken from myHanlder first, so each outcome goes to that handler, and
		// each path sends it exactly once.
		final Message message = myHanlder.obtainMessage();
		boolean netWorkAvailable = AppTools.netWorkAvailable(App.getInstance());
		if (netWorkAvailable) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// httpGet is static synchronized, so this task also waits for any httpPost
						// or httpDelete running on another thread.
						String dataString = httpGet(url, params);
						message.what = 200;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						bundle.putString("data", dataString);
						message.setData(bundle);
						message.obj = dataString;
						message.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						message.what = 404;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						// Only the two timeout types set errorMsg, and any other exception yields
						// a 404 bundle that holds just the url.
						if (e instanceof SocketTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						if (e instanceof ConnectTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						message.setData(bundle);
						message.sendToTarget();
					}
				}
			});
		} else {
			message.what = 404;
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			message.setData(bundle);
			message.sendToTarget();
			// Toast.makeText needs a thread with a Looper, so this offline path must be reached
			// from such a thread, for example the main thread.
			Toast.makeText(App.getInstance(), "网络不给力", Toast.LENGTH_SHORT).show();
		}

	}
	
    /**
     * 普通的get laodsift，不弹loading的
     */
    public static void executeGet(final HashMap<String, String> params,
            final String url, final Handler myHanlder) {
        // Same flow as the four-argument overload above: 200 with data on success, and 404 on an
        // exception or when offline.
        final Message message = myHanlder.obtainMessage();
        boolean netWorkAvailable = AppTools.netWorkAvailable(App.getInstance());
        if (netWorkAvailable) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String dataString = httpGet(url, params);
                        message.what = 200;
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("data", dataString);
                        message.setData(bundle);
                        message.obj = dataString;
                        message.sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.what = 404;
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        if (e instanceof SocketTimeoutException)
                            bundle.putString("errorMsg", "连接超时");
                        if (e instanceof ConnectTimeoutException)
                            bundle.putString("errorMsg", "连接超时");
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                }
            });
        } else {
            message.what = 404;
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            message.setData(bundle);
            message.sendToTarget();
            Toast.makeText(App.getInstance(), "网络不给力", Toast.LENGTH_SHORT).show();
        }

    }

	/**
	 * 普通的 laodsift，不弹loading的
	 * 
	 * @param params
	 * @param url
	 */
	public static void execute(final HashMap<String, String> params,
			final String url, final Handler myHanlder) {
		final Message message = myHanlder.obtainMessage();
		boolean netWorkAvailable = AppTools.netWorkAvailable(App.getInstance());
		if (netWorkAvailable) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Sends params as multipart text parts through httpPost, since this
						// overload accepts only string values.
						String dataString = httpPost(url, params);
						message.what = 200;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						bundle.putString("data", dataString);
						message.setData(bundle);
						message.obj = dataString;
						message.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, String.valueOf(e.getMessage()));
						message.what = 404;
						Bundle bundle = new Bundle();
						// Log.e is given a non-null string, so an exception without a message still
						// reaches the 404 below.
						bundle.putString("url", url);
						if (e instanceof SocketTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						if (e instanceof ConnectTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						message.setData(bundle);
						message.sendToTarget();
					}
				}
			});
		} else {
			message.what = 404;
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			message.setData(bundle);
			message.sendToTarget();
			Toast.makeText(App.getInstance(), "网络不给力", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 普通的executeDelete方法，不弹loading的
	 * 
	 * @param params
	 * @param url
	 */
	public static void executeDelete(final HashMap<String, String> params,
			final String url, final Handler myHanlder) {
		final Message message = myHanlder.obtainMessage();
		boolean netWorkAvailable = AppTools.netWorkAvailable(App.getInstance());
		if (netWorkAvailable) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// httpDelete joins params with '&', so url must already carry a query
						// string.
						String dataString = httpDelete(url, params);
						message.what = 200;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						bundle.putString("data", dataString);
						message.setData(bundle);
						message.obj = dataString;
						message.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						message.what = 404;
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						if (e instanceof SocketTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						if (e instanceof ConnectTimeoutException)
							bundle.putString("errorMsg", "连接超时");
						message.setData(bundle);
						message.sendToTarget();
					}
				}
			});
		} else {
			message.what = 404;
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			message.setData(bundle);
			message.sendToTarget();
			Toast.makeText(App.getInstance(), "网络不给力", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通的 laodsift，不弹loading的
	 * 
	 * @param params
	 * @param url
	 */
	public static void execute(final HashMap<String, Object> params,
			final String url) {

		// Fire-and-forget: there is no handler and no connectivity check, and a failure is only
		// printed, while File values in params go up as file parts through httpPost.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {

					httpPost(url, params);

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		});

	}

	public static synchronized String httpGet(String url,
			HashMap<String, String> map) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> it = map.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (map.get(key) != null) {
				params.add(new BasicNameValuePair(key, map.get(key)));
			}
		}
		// Creates a new client for each call, with 30-second connect and read timeouts set below.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		// An existing '?' means a query is already present, so params join with '&', and an empty
		// map leaves a trailing '?' or '&'.
		if (url.contains("?")) {
			url += "&" + paramString;
		} else {
			url += "?" + paramString;
		}
		HttpGet httpGet = new HttpGet(url);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		Log.i(TAG, "get :  " + url);
		HttpResponse httpResponse = httpClient.execute(httpGet);

		// The body is decoded as UTF-8 whatever the declared charset, and it is returned whatever
		// the status code.
		String data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		Log.i(TAG, "get :  " + url
				+ "     返回json：  " + data);
		return data;
	}

	public static synchronized String httpDelete(String url,
			HashMap<String, String> map) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> it = map.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (map.get(key) != null) {
				params.add(new BasicNameValuePair(key, map.get(key)));
			}
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		// Joined with '&' unconditionally, so with an empty map the url just gains a trailing '&'.
		url += "&" + paramString;
		HttpDelete httpDelete = new HttpDelete(url);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		Log.i(TAG, "delete: " + url);
		HttpResponse httpResponse = httpClient.execute(httpDelete);

		String data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		Log.i(TAG, "delete :  " + url + "  " + JSON.toJSONString(map)
				+ "     返回json：  " + data);
		return data;
	}

	public static synchronized String httpPost(String url,
			Map<String, ?> map) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity(); //文件传输
		Iterator<String> it = map.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (map.get(key) != null) {
				// File values become file parts and every other value becomes its toString() as
				// UTF-8 text, so {avatar=File, id=7} yields one file part and a text part "7".
				if (map.get(key) instanceof File) {    //如果是文件则转成FileBody
					FileBody fileBody = new FileBody((File) map.get(key));
					mpEntity.addPart(key, fileBody);
				}else {
					StringBody stringBody = new StringBody(map.get(key)
							.toString(), Charset.forName("UTF-8"));
					mpEntity.addPart(key, stringBody);
				}
			}
		}
		// The client comes from HttpClientUtil and is shared, so the 30-second timeouts set below
		// change that client's settings for every user of it.
		httpPost.setEntity(mpEntity);

		//此处使用HttpClientUtil
		DefaultHttpClient httpClient = (DefaultHttpClient) HttpClientUtil.getConnection();
		
		//设置连接超时时间
	    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
	    //设置 socket 超时时间 
	    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
	    

		Log.i(TAG, "post: " + url + "  " + JSON.toJSONString(map));
		HttpResponse httpResp = httpClient.execute(httpPost);

		// The response is read as UTF-8, and the map is logged as JSON before and after the call.
		String data = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
		Log.i(TAG, "post :  " + url + "  " + JSON.toJSONString(map)
				+ "     返回json：  " + data);
		return data;
	}

	/**
	 * android上传文件流到服务器
	 * 
	 * @param actionUrl
	 *            请求的url
	 * @param in
	 *            需要上传的数据流
	 * @param map
	 *            附加在url后的参数
	 * @return 返回响应的内容
	 */
	public static String uploadFileStream(String actionUrl, InputStream in,HashMap<String, String> map) {
		String result = null;
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Iterator<String> it = map.keySet().iterator();
			String key;
			while (it.hasNext()) {
				key = it.next();
				if (map.get(key) != null) {
					params.add(new BasicNameValuePair(key, map.get(key)));
				}
			}
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			// Params are appended after '&' with no '?' check, so actionUrl must already contain a
			// query.
			actionUrl = actionUrl + "&" + paramString;
			URL url = new URL(actionUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");

			// The body is the raw stream with no multipart framing, so the server gets only the
			// bytes and the query parameters.
			con.setRequestProperty("Content-Type", "application/octet-stream");

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			// The same 2048-byte buffer is reused later for reading the response.
			byte[] upBytes = new byte[2048];// 约定每次传输2K
			int len = -1;// 每次传输长度
			// Copies until read returns -1, and the caller's stream is closed only when no
			// exception happens first.
			while ((len = in.read(upBytes)) != -1) {
				ds.write(upBytes, 0, len);
			}
			in.close();
			ds.flush();
			/* 取得Response内容 */
			InputStream is = con.getInputStream();

			ByteArrayOutputStream res = new ByteArrayOutputStream();
			while ((len = is.read(upBytes)) != -1) {
				res.write(upBytes, 0, len);
			}
			is.close();
			// ByteArrayOutputStream.toString decodes with the platform default charset, not the
			// UTF-8 named in the Charset header.
			result = res.toString();

			ds.close();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when any step throws, such as a connect failure or an error status that
		// makes getInputStream throw.
		return result;
	}


	/**
	 * android上传文件到服务器
	 * 
	 * @param actionUrl
	 *            请求的url
	 * @param upload
	 *            需要上传的文件
	 * @param map
	 *            附加在url后的参数
	 * @return 返回响应的内容
	 */
	public static String uploadFile(String actionUrl, File upload,HashMap<String, String> map) {
		InputStream in = null;
		try {
			in = new FileInputStream(upload);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Returns "" when the file cannot be opened but null when the upload itself fails, so
		// callers must handle both.
		return in == null ? "" : uploadFileStream(actionUrl, in,map);
	}
}
