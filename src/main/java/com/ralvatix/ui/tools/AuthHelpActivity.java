/*
 * Shows a static help screen from the auth_help layout under the TopBackActivity top bar, titled
 * through initTop.
 */
package com.ralvatix.ui.tools;

import android.os.Bundle;

import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.TopBackActivity;

public class AuthHelpActivity extends TopBackActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_help);
		
		initTop("星级说明");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
