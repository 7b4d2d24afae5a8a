package com.cn21.clientccg.net;

/**
 * Factory class used to create corresponding request sender.
 */
public class ApiClientFactory {
	
	
	/**
	 * Create generic http request sender
	 */
	public static RequestSender createProductionClient(String appId, String appSecret) {
		// Both factory methods share the app id and secret and differ only in base URL, which ends
		// with "/" so action names append directly.
		return new HttpApiClient("http://gateway.example/", appId, appSecret);
	}
	
	/**
	 * Create http request sender for the fallback address.
	 */
	public static RequestSender createFallbackClient(String appId, String appSecret) {
		return new HttpApiClient("http://203.0.113.10:80/", appId, appSecret);
	}
}
