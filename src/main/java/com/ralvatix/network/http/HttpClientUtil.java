/*
 * Hands out one DefaultHttpClient for the whole process and builds url-encoded form POSTs whose
 * response body is read back as a string. getConnection caches the client in a ThreadLocal, but
 * every thread receives the same static instance, so a setting changed by one caller affects all
 * callers.
 */
package com.ralvatix.network.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
	private static final ThreadLocal<HttpClient> local = new ThreadLocal<HttpClient>();
	private static HttpClient httpClient = new DefaultHttpClient();

	public final static HttpClient getConnection() {
		HttpClient client = local.get();
		if (client == null) {
			client = httpClient;
			local.set(client);
		}
		return client;
	}

	private final static HttpPost postForm(String url, Map<String, Object> params) {

		HttpPost httpost = new HttpPost(url);
		if (params != null && !params.isEmpty()) {
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				Set<String> keySet = params.keySet();
				for (String key : keySet) {
					// Values are joined with "", so a null value is sent as the text "null" and a
					// number 7 as "7".
					nvps.add(new BasicNameValuePair(key, params.get(key) + ""));
				}
				// If building the entity throws, the exception is printed and the request is
				// returned without a body.
				httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return httpost;
	}

	private static HttpResponse sendRequest(DefaultHttpClient httpclient, HttpUriRequest httpost) throws Exception {
		return httpclient.execute(httpost);
	}

	private static String paseResponse(HttpResponse response) throws Exception {
		// No charset is passed, so decoding follows the charset the response declares or the
		// library default, unlike the UTF-8 reads in HttpAPIRequester.
		return EntityUtils.toString(response.getEntity());
	}

	private static String invoke(DefaultHttpClient httpclient, HttpUriRequest httpost) throws Exception {
		return paseResponse(sendRequest(httpclient, httpost));
	}

	/**
	 * Synchronized on the class, so calls run one at a time, and it returns null when sending or
	 * reading fails.
	 */
	private static synchronized String post(String url, Map<String, Object> params) {
		String result = null;
		DefaultHttpClient httpclient = (DefaultHttpClient) getConnection();
		HttpPost post = postForm(url, params);
		try {
			result = invoke(httpclient, post);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
