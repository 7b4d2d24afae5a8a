/*
 * Produces a random UUID as 32 hex characters, with the hyphens removed.
 */
package com.ralvatix.util;

import java.util.UUID;

public class StringUtils {

	/**
	 * 随机的唯一串，用作请求流水号
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
