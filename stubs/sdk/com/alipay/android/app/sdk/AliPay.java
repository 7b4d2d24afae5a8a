package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Alipay SDK's payment: no Alipay here, so pay answers unpaid, in the SDK's
 * answer form "resultStatus={..};memo={..};result={..}" that com.ralvatix.alipay.Result reads.
 * Only a test may make it answer paid (status 9000), through {@link #setPaidForTests}.
 */
public class AliPay {
	private static boolean paid;

	private final Activity activity;
	private final Handler handler;

	public AliPay(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/** For tests only: whether the next payments answer paid. */
	public static void setPaidForTests(boolean paidForTests) {
		paid = paidForTests;
	}

	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={支付成功};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={未安装支付宝，支付未完成};result={}";
	}
}
