/*
 * A layout used as one option in a single-choice group: it swaps between a normal and a chosen
 * background and sets its first child, if that is an ImageView, to the matching marker image.
 * setStateAndroidRes must run first to record both backgrounds; setState then applies either
 * state, and the click listener can only move it to chosen.
 */
package com.ralvatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvatix.chat.hx.R;

public class SingleChoiceLayout extends LinearLayout {

	private Drawable normalBg , chooseBg;
	private boolean choose ;
	private View.OnClickListener listener;
	
	public SingleChoiceLayout(Context context) {
		this(context, null);
	}

	public SingleChoiceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The current background is taken as the one for the given state and res becomes the other, so
	 * call this while the layout still shows its starting background.
	 */
	public void setStateAndroidRes(boolean state ,Drawable res) {
		this.choose = state;
		if(choose){
			chooseBg = getBackground();
			normalBg = res;
		}else{
			chooseBg = res;
			normalBg = getBackground();
		}
	}

	@SuppressLint("NewApi")
	public void setState(boolean state) {
		choose = state;
		if(!choose){
			ImageView singleView = getChildAt(0) instanceof ImageView ? (ImageView)getChildAt(0) : null;
			if(singleView != null)
				singleView.setImageResource(R.drawable.signle1);
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= 16)
				setBackground(normalBg);
			else
				setBackgroundDrawable(normalBg);
		}
		else{
			ImageView singleView = getChildAt(0) instanceof ImageView ? (ImageView)getChildAt(0) : null;
			if(singleView != null)
				singleView.setImageResource(R.drawable.signle2);
			if(Build.VERSION.SDK_INT >= 16)
				setBackground(chooseBg);
			else
				setBackgroundDrawable(chooseBg);
		}
	}

	public boolean isChoose() {
		return choose;
	}
	
	public void setMyClickListener(View.OnClickListener l){
		this.listener = l;
		setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A click on an option already chosen does nothing. Otherwise the outer listener
				// runs before the flag changes, so it still sees isChoose as false; the background
				// changes here only when the first child is an ImageView.
				if(!choose){
					listener.onClick(v);
					choose = true;
					ImageView singleView = getChildAt(0) instanceof ImageView ? (ImageView)getChildAt(0) : null;
					if(singleView != null){
						singleView.setImageResource(R.drawable.signle2);
						if(Build.VERSION.SDK_INT >= 16)
							setBackground(chooseBg);
						else
							setBackgroundDrawable(chooseBg);
					}
				}
			}
		});
	}
	
}
