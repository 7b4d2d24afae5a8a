/*
 * An ImageView that plays a ripple before its click. Lifting a finger stores the touch point and
 * the distance to the farthest corner; the click resets the radius, and dispatchDraw grows a
 * translucent circle from that point each frame. Once the circle passes that distance the real
 * click listener runs, so the click is reported after the ripple ends.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.yixia.camera.demo.log.Logger;

public class WaterImage extends ImageView{

	private float mRevealRadius = 1;
	private int count = 1;
	private float maxRadius ,centerX ,centerY;
	private Paint mPaint;
	
	public WaterImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mPaint.setColor(Color.argb(88, 73, 57, 220));
		mPaint.setAntiAlias(true);
	}

	public WaterImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaterImage(Context context) {
		this(context, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP && count == 1){
			centerX = event.getX();
			centerY = event.getY();
			float maxX = Math.max(centerX, getWidth() - centerX);
			float maxY = Math.max(centerY, getHeight() - centerY);
			// Distance to the farthest corner, e.g. a touch at (30, 40) in a 100 by 100 view gives
			// sqrt(70² + 60²) ≈ 92.2.
			maxRadius = (float) Math.sqrt(maxX * maxX + maxY * maxY);
			// Starting above maxRadius keeps the circle hidden until performClick resets it.
			mRevealRadius = maxRadius + 1;
			Logger.d("touch event .. .");
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// A new ripple starts only when count is 1, that is, when no ripple is running.
		if(count == 1){
			mRevealRadius = 1;
		}
		invalidate();
		Logger.d("perform click .. . ");
		// Holds back the listener; dispatchDraw calls it when the ripple finishes.
		return false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(mRevealRadius > maxRadius){
			// count above 1 means a ripple has just run; setting it back to 1 before the real
			// click makes that click happen once.
			if(count != 1){
				count = 1;
				invalidate();
				super.performClick();
			}
		}else{
			canvas.save();
			canvas.clipRect(0, 0 ,getWidth(), getHeight()) ;    
		    canvas.drawCircle(centerX, centerY , mRevealRadius, mPaint);    
		    canvas.restore();
		    // Growth speeds up with integer division: successive steps add 0, 2, 4, 8, 12.
		    mRevealRadius += count*count/2;
		    count++;
		    postInvalidateDelayed(10);
		}
	}
}
