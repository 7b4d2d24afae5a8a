package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory: its API answers that WeChat is not installed, and
 * sendReq does nothing and answers false.
 */
public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Always false; the real API asks WeChat.
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				return false;
			}

			public boolean sendReq(PayReq req) {
				return false;
			}
		};
	}
}
