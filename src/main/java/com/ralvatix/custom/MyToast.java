/*
 * Shows a Toast with the given text and duration. makeText is a second name that shows the toast
 * at once rather than returning it.
 */
package com.ralvatix.custom;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示提示文字
 */
public class MyToast {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void makeText(Context context, String text, int duration) {
		showToast(context, text, duration);
	}
}
