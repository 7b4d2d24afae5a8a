/*
 * Opens an activity that only runs the base onCreate and sets no layout.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.os.Bundle;

public class ContactActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
