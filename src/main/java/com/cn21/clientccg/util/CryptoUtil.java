package com.cn21.clientccg.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signature: HMAC-SHA1 of appId + clientType + format + version + paras, keyed with the
 * app secret, sent as hex.
 */
public class CryptoUtil {

	private static final String HMAC_SHA1 = "HmacSHA1";

	public static byte[] sign(String data, String secret) {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_SHA1));
			return mac.doFinal(data.getBytes("UTF-8"));
		} catch (Exception e) {
			AppHelper.log(AppHelper.LogLevel.Error, "sign error >>> " + e.getMessage(), e);
			// On failure an empty array comes back, which encode turns into an empty string
			// instead of throwing.
			return new byte[0];
		}
	}

	public static String encode(byte[] bytes) {
		return KeyUtil.toHexString(bytes);
	}
}
