/*
 * Declares one static native method whose string value comes from native code.
 */
package com.ralvatix.alipay;

public final class Keys {
	
	public native static String getAliPayPublic();
}
