/*
 * Draws a translucent circle that grows from the tapped point over a clicked list row.
 * onTouchEvent records where the finger lifted, and performItemClick measures the row under that
 * point and restarts the radius. dispatchDraw then paints the circle, clipped to the row, and
 * redraws every 20 ms until the radius passes maxRadius.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class WaterListView extends ListView {
	private Paint mPaint;
	private int itemPosition;
	private long itemID;
	private View itemView;
	/**
	 * Frame counter for the growth step; it is back at 1 whenever no circle is animating.
	 */
	private int count;
	private Rect clipRect;
	private float mRevealRadius = 1;
	// the center position of the water circle
	private float centerX,centerY;
	
	// the max radius of water circle
	private float maxRadius;

	public WaterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		count = 1;
		mPaint = new Paint();
		mPaint.setColor(Color.argb(0x58, 0x49, 0x39, 0xDC));
		mPaint.setAntiAlias(true);
		
		// A transparent selector keeps the default row highlight from showing over the circle.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if(evt.getAction() == MotionEvent.ACTION_UP){
			centerX = evt.getX();
			centerY = evt.getY();
		}
		return super.onTouchEvent(evt);
	}
	
	public WaterListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WaterListView(Context context) {
		this(context, null);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {

		itemView = view;
		itemPosition = position;
		itemID = id;
		// The position counts from the start of the adapter, so subtracting the first visible
		// position gives the index among on-screen children.
		view = getChildAt(position - getFirstVisiblePosition());
		
		clipRect = new Rect(view.getLeft(), view.getTop(),
				view.getLeft() + view.getWidth(), view.getTop() + view.getHeight());
		// Each axis uses the distance to the farther edge so the circle reaches the farthest
		// corner; e.g. left 0, width 100 and touch x 30 give 70, and with y 30 the radius is
		// sqrt(4900+900), about 76.
		float x = Math.max(centerX - view.getLeft(), view.getLeft() + view.getWidth() - centerX);
		float y = Math.max(centerY - view.getTop(), view.getTop() + view.getHeight() - centerY);

		maxRadius = (float)Math.sqrt(x*x + y*y);
		
		System.out.println("rect = " + clipRect.left + "  " + clipRect.top + "  r = " + clipRect.right + "  b = " + clipRect.bottom + "  " + maxRadius);
		mRevealRadius = 1;
		invalidate();

		return super.performItemClick(itemView, itemPosition, itemID);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Before any click maxRadius is 0, so this branch runs and the still-null clipRect is
		// never touched.
		if (mRevealRadius > maxRadius) {
			if (count != 1) {
				count = 1;
				invalidate();
			}
		} else {
			canvas.save();
			canvas.clipRect(clipRect);
			canvas.drawCircle(centerX,centerY, mRevealRadius, mPaint);
			canvas.restore();

			// Integer division gives steps 0, 2, 4, 8, 12, so the drawn radius goes 1, 1, 3, 7,
			// 15, 27.
			mRevealRadius += count * count / 2;
			count++;

			postInvalidateDelayed(20);
		}
	}
}
