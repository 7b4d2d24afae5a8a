/*
 * A RelativeLayout that rotates its last child between 0 and 90 degrees in 5-degree steps:
 * startUpAnimation turns it toward 90 and startDownAnimation turns it back to 0. Each call starts
 * an AsyncTask that updates the shared rotate field every 20 ms in the background. The task
 * applies that value with setRotation on the UI thread in onProgressUpdate. Nothing happens below
 * Honeycomb or when there are no children.
 */
package com.ralvatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DropRelativeButton extends RelativeLayout {

	private int rotate;
	public DropRelativeButton(Context context) {
		this(context,null);
	}
	
	public DropRelativeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void startUpAnimation(){
		if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB) return;
		if(getChildCount() < 1) return;
		
		final View labelView = getChildAt(getChildCount() - 1);
		
		new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// From 0 this publishes 5 up to 85, which is 17 steps of 20 ms or about 340 ms,
				// then the final publish applies 90.
				while((rotate += 5) < 90){
					publishProgress(rotate);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
				if(rotate > 90) rotate = 90;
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
	
	public void startDownAnimation(){
		if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB) return;
		if(getChildCount() < 1) return;
		
		// The last child is cast to ImageView here, so it must be one.
		final ImageView labelView = (ImageView) getChildAt(getChildCount() - 1);
		
		new AsyncTask<Void, Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// From 90 this publishes 85 down to 5, then the final publish applies 0.
				while((rotate -= 5) > 0){
					publishProgress(rotate);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
				if(rotate < 0) rotate = 0;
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
