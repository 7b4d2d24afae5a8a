package com.igexin.sdk;

import android.content.Context;

/** Stand-in for the push SDK: there is no push service here, so initialize does nothing. */
public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Empty here; the real SDK starts its push service.
	 */
	public void initialize(Context context) {
	}
}
