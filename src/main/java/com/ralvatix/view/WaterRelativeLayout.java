/*
 * Plays a translucent circle that grows from the touch point across the whole layout, and delivers
 * the real click only after the circle has covered it. onTouchEvent fixes the center and maxRadius
 * on touch-up, and performClick restarts the radius. dispatchDraw grows the circle every 20 ms,
 * and when it is done it calls super.performClick and later doneClick. An optional
 * WhenClickCallback can block touches, veto the animation and hear when it ends.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class WaterRelativeLayout extends RelativeLayout {
	private Paint mPaint;
	private int count;
	private float mRevealRadius = 1;
	// the center position of the water circle
	private float centerX,centerY;

	private WhenClickCallback callback;
	// the max radius of water circle
	private float maxRadius;
	public static interface WhenClickCallback{
		public boolean performClick();
		public boolean getState();
		public void doneClick();
	}
	public WaterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		count = 1;
		mPaint = new Paint();
		mPaint.setColor(Color.argb(0x58, 0x49, 0x39, 0xDC));
		mPaint.setAntiAlias(true);
	}

	public WaterRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WaterRelativeLayout(Context context) {
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// While the callback reports a true state, touches skip ripple handling and are consumed
		// by returning that true.
		if(callback == null || callback.getState() == false){
			if(evt.getAction() == MotionEvent.ACTION_UP){
				// count of 1 means no animation is running, so a tap during one keeps the current
				// center.
				if(count == 1){
					centerX = evt.getX();
					centerY = evt.getY();
					if(centerX > getWidth()){
						centerX = getWidth();
					}else if(centerX < 0){
						centerX = 0;
					}
					if(centerY > getHeight()){
						centerY = getHeight();
					}else if(centerY < 0){
						centerY = 0;
					}
					float x = Math.max(centerX, getWidth()-centerX);
					float y = Math.max(centerY, getHeight()-centerY);
					maxRadius = (float)Math.sqrt(x*x + y*y);
					// Setting the radius just past the limit keeps dispatchDraw idle until
					// performClick resets it to 1.
					mRevealRadius = maxRadius + 1;
				}
			}
			return super.onTouchEvent(evt);
		}else{
			
			return callback.getState();
		}
	}
	public void registerCallback(WhenClickCallback cback){
		callback = cback;
	}
	
	@Override
	public boolean performClick() {
		if(callback != null){
			if(callback.performClick()){
				if(count == 1){
					mRevealRadius = 1;
				}
				invalidate();
			}
		}else{
			if(count == 1){
				mRevealRadius = 1;
			}
			invalidate();
		}
		// Returning false here and calling super.performClick from dispatchDraw delays the
		// listener until the circle finishes.
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Subtracting the last step gives the radius drawn on the previous frame, so one frame
		// beyond maxRadius is still painted before stopping.
		if (mRevealRadius-(count-1)*(count-1) > maxRadius) {
			if (count != 1) {
				count = 1;
				invalidate();
				super.performClick();
				if(callback != null){
					//先执行动作再做延时。
					postDelayed(new Runnable(){

						@Override
						public void run() {
							
							callback.doneClick();
						}}, 100);
				}
			}
		} else {
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			canvas.drawCircle(centerX,centerY, mRevealRadius, mPaint);
			canvas.restore();

			// Steps are 1, 4, 9, 16, so the radius goes 1, 2, 6, 15, 31.
			mRevealRadius += count * count;
			count++;
			
			postInvalidateDelayed(20);
		}
	}
	/**
	 * The color replaces the default one, alpha included.
	 */
	public void setWaterColor(int color){
		mPaint.setColor(color);
	}
}
