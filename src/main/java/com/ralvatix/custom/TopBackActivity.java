/*
 * Gives screens a shared top bar whose back control runs an overridable hook and then closes the
 * activity, plus a settable title.
 */
package com.ralvatix.custom;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.hx.chat.BaseActivity;

public class TopBackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Call after setting a layout that contains top_back and top_title; otherwise the lookups find
	 * nothing.
	 */
	protected void initTop(String title){
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onTopBack();
				finish();
			}
		});
		
		TextView titleView = (TextView) findViewById(R.id.top_title);
		titleView.setText(title);
	}
	
	/**
	 * Runs just before finish() on a back tap; does nothing unless overridden.
	 */
	protected void onTopBack(){
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
