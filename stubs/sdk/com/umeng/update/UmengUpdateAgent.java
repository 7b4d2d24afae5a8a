package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the analytics vendor's update check: there is no update service here, so the
 * check finds nothing and shows nothing.
 */
public class UmengUpdateAgent {
	/**
	 * Empty here; the real agent checks for an update and prompts.
	 */
	public static void forceUpdate(Context context) {
	}
}
