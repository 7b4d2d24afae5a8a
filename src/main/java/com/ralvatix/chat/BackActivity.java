/*
 * Base screen whose top_back view finishes the activity. Because onCreate looks the view up, a
 * subclass's layout must already contain top_back when super.onCreate runs.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ralvatix.chat.hx.R;

/**
 * 顶部有返回键(top_back)的界面。子类先 setContentView 再调用 super.onCreate
 */
public class BackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
