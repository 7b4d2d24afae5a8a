package com.cn21.clientccg.util;

import android.webkit.WebView;

/**
 * Points the app's HTTP traffic, the WebView's included, at a proxy through the http(s).proxyHost
 * and proxyPort system properties. An empty host with port 0 clears the proxy. SdkApiClient puts
 * back the properties it saw at start before each of its own requests.
 */
public class WebViewProxy {

	public static boolean setProxy(WebView webView, String host, int port) {
		// System properties are process-wide, so every later connection that reads them is
		// affected; the result is always true.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
		return true;
	}
}
