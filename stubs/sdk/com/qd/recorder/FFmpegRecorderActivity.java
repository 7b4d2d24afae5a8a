package com.qd.recorder;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the video recorder screen: there is no camera here, so it ends at once, cancelled. */
public class FFmpegRecorderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
