/*
 * Read-only holder for the app id and nonce string of a payment order reply.
 */
package com.ralvatix.data.bean;

/**
 * 微信支付下单返回的 item
 */
public class WXPayBean {

	private String appid;
	private String nonce_str;

	public String getAppid() {
		return appid;
	}

	public String getNonce_str() {
		return nonce_str;
	}
}
