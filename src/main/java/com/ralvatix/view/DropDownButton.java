/*
 * A horizontal LinearLayout that animates its last child's rotation between 0 and -90 degrees in
 * 10-degree steps. Each animation runs an AsyncTask whose background loop changes the shared
 * rotate field and sleeps 20 ms per step, while onProgressUpdate applies the value on the UI
 * thread. Calls do nothing below Honeycomb, where setRotation is unavailable, or when the layout
 * has no children.
 */
package com.ralvatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DropDownButton extends LinearLayout {

	private int rotate;
	public DropDownButton(Context context) {
		this(context,null);
	}
	
	public DropDownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
	
	public void startUpAnimation(){
		if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB) return;
		if(getChildCount() < 1) return;
		
		final View labelView = getChildAt(getChildCount() - 1);
		
		new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Example from 0: rotate goes -10, -20 up to -80, publishing each value. The step
				// to -90 ends the loop, and the final publish applies -90.
				while((rotate -= 10) > -90){
					publishProgress(rotate);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
				if(rotate < -90) rotate = -90;
				publishProgress(rotate);
				return null;
			}
			
			@SuppressLint("NewApi")
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Reads the field rather than values[0], so it shows whatever rotate holds when it
				// runs.
				labelView.setRotation(rotate);
			}
		}.execute();
	}
	
	public void startDownAnimation(){
		if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB) return;
		if(getChildCount() < 1) return;
		
		// The last child is cast to ImageView here, so it must be one.
		final ImageView labelView = (ImageView) getChildAt(getChildCount() - 1);
		
		new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// From -90 this publishes -80 up to -10; the step to 0 ends the loop, and the
				// final publish applies 0.
				while((rotate += 10) < 0){
					publishProgress(rotate);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
				if(rotate > 0) rotate = 0;
				publishProgress(rotate);
				return null;
			}
			
			@SuppressLint("NewApi")
			@Override
			protected void onProgressUpdate(Integer... values) {
				labelView.setRotation(rotate);
			}
		}.execute();
	}
}
