package com.cn21.clientccg.util;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Key and hex helpers of the request protocol.
 */
public class KeyUtil {

	private static final int KEY_LENGTH = 16;

	/**
	 * Build the 128-bit AES key used by CipherHelper: the first 16 bytes of the given bytes,
	 * padded with zero bytes when shorter.
	 */
	public static Key buildKey(byte[] keyBytes) {
		byte[] key = new byte[KEY_LENGTH];
		// Keeps at most 16 bytes; a 10-byte input leaves the last 6 key bytes zero.
		System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, KEY_LENGTH));
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * Lower case hex, two digits per byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The masks undo sign extension, so byte 0xff prints as "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
