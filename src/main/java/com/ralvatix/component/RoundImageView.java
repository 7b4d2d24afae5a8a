/*
 * Draws the image clipped to a circle that is centred in the view, with the shorter side as its
 * diameter.
 */
package com.ralvatix.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 圆形的网络图片(头像)
 */
public class RoundImageView extends WebImageView {

	private Path clip = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		// For example, a 100x80 view gets a circle centred at (50, 40) with radius 40.
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip from outlasting this draw.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
