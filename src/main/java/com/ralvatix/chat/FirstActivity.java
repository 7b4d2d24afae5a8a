/*
 * Shows the first screen and prints to standard output both the device guid and its encrypted form
 * from Common.encrypt. If encryption throws, an empty string is printed in its place.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.os.Bundle;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;

public class FirstActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		String dec22 = "";
		try {
			dec22 = Common.encrypt(Common.getGuid(this), "ENCRYPTION_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(Common.getGuid(this) + "---dec11");
		System.out.println(dec22 + "---dec22");

	}
}
