package com.cn21.clientccg.util;

import java.security.MessageDigest;

/**
 * Helpers for the proxy's ua key: encrypt with a key (as CipherHelper does), then digest.
 */
public class CryptoUtils {

	/**
	 * AES of the UTF-8 text with KeyUtil.buildKey(key), as hex; "" on failure.
	 */
	public static String encrypt(String source, String key) {
		try {
			// The key text goes through buildKey, so only its first 16 UTF-8 bytes count and a
			// shorter key is zero-padded.
			return new CipherHelper().encrypt(source, "UTF-8", KeyUtil.buildKey(key.getBytes("UTF-8")));
		} catch (Exception e) {
			AppHelper.log(AppHelper.LogLevel.Error, "encrypt error >>> " + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * MD5 of the UTF-8 text, as hex; "" on failure.
	 */
	public static String digest(String source) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return KeyUtil.toHexString(md5.digest(source.getBytes("UTF-8")));
		} catch (Exception e) {
			AppHelper.log(AppHelper.LogLevel.Error, "digest error >>> " + e.getMessage(), e);
			return "";
		}
	}
}
