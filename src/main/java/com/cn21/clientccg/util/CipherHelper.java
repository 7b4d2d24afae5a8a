package com.cn21.clientccg.util;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * Encrypts the request parameters ("paras"): AES/ECB/PKCS5Padding over the text in the given
 * charset, written as hex so that it can go into the form body unescaped.
 */
public class CipherHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public String encrypt(String plainText, String charset, Key key) throws Exception {
		// A new Cipher per call, so no state is shared between init and doFinal across calls.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text become 16 bytes, i.e. 32 hex
		// digits.
		return KeyUtil.toHexString(cipher.doFinal(plainText.getBytes(charset)));
	}
}
