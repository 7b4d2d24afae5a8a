package zxing.activity;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the QR scanner screen: there is no camera here, so it ends at once, cancelled. */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
