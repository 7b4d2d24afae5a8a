/*
 * Draws a ring chart in which each entry of values becomes an arc whose sweep is its share of
 * totalValue times 360 degrees. The arcs are laid end to end from startAngle, with a colour legend
 * of names at the top left and a bitmap marker under the ring. Dragging rotates the chart by the
 * change in touch angle around the view centre. After initColorAndValues, and on touch actions
 * other than down and move, the registered Callback gets the PartInfo that getCurrentParent finds
 * at the 90-degree position, where the marker sits.
 */
package com.ralvatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleView extends View {

	public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Drawing stays off until initColorAndValues supplies values, because onDraw dereferences
		// values, paints and circlePoint.
		setWillNotDraw(true);
	}

	
	/**
	 * Rotation in degrees of the first arc; the % in onTouchEvent keeps it within (-360, 360).
	 */
	private float startAngle = 0;
	/**
	 * Touch angle from the previous down or move event, so each move adds only the difference.
	 */
	private float oldAngle;
	private float[] values;
	/**
	 * Read by the same index as values into PartInfo.other, so it must be at least as long as
	 * values when getCurrentParent finds a segment.
	 */
	private int[] otherValues;
	private float totalValue;
	private Paint[] paints;
	private RectF circleRect;
	private Bitmap circlePoint;
	private String[]  names;
	
	public void setOtherValues(int[] otherValues) {
		this.otherValues = otherValues;
	}
	
	
	/**
	 * Result of getCurrentParent: the segment's raw value, its fraction of the total, its index,
	 * and the matching otherValues and names entries. An instance left at zeros and null means
	 * values was null or no segment matched.
	 */
	public static class PartInfo{
		public float parentValue;
		public float percent;
		public int index;
		public int other;
		public String pardName;
	}
	
	public interface Callback{
		public void postCurrentPart(View circleView,PartInfo partInfo);
	}
	
	private Callback mCallback;
	
	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleView(Context context) {
		this(context, null);
	}
	
	public void registerCallback(Callback callback){
		mCallback = callback;
		
	}


	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// The rect is rebuilt only when the width changes; left + right equals width because both
		// sides are inset by offset + padding. Example: width 1200 at density 2 gives offset 100,
		// padding 80 and a rect from 180 to 1020.
		if (circleRect == null || circleRect.left + circleRect.right != width) {
			float padding = 40 * getResources().getDisplayMetrics().density;
			int offset = width/12;
			
		
			
			circleRect = new RectF(offset + padding, offset + padding,
					width - offset - padding, width - offset - padding);
		}

		 // Passing the width spec for both dimensions makes the view square, matching the square
		 // circleRect.
		 super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		
	}
	
	public void initNames(String []values){
		this.names = values;
	}

	public void initColorAndValues(Bitmap point,float total, int[] color,
			float[] values) {
		this.circlePoint = point;
		this.totalValue = total;
		this.values = values;
		
		if (values != null) {
			// One stroke Paint per value. The colour comes from color[i] when an array is given,
			// so it must be at least as long as values; otherwise it comes from getColor(i).
			paints = new Paint[values.length];
			for (int i = 0; i < paints.length; i++) {
				Paint paint = new Paint();
				if (color == null) {
					paint.setColor(getColor(i));
				} else {
					paint.setColor(color[i]);
				}
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paints[i] = paint;
			}
			
			setWillNotDraw(false);
			invalidate();
			
			if(mCallback != null){
				PartInfo partInfo = getCurrentParent();
				mCallback.postCurrentPart(this, partInfo);
			}
		}
	}

	private int getColor(int i) {
		 // Looks up a colour named circle_<i> in package com.boss.ralvatix; with none found, a
		 // colour is built from i % 5 and i % 4.
		 int id = getResources().getIdentifier("circle_"+i, "color","com.boss.ralvatix");
		 int  color = Color.RED;
		 if(id > 0){
			 System.out.println("find a id ...."+id);
			 color =  getResources().getColor(id);
		 }else{
			 // Example: i = 7 gives mod 2 and jj 3, so the colour is rgb(180, 100, 255).
			 int mod = i % 5;
			 switch (mod) {
			 case 0:
				 int iii = 255;
				 int jj = i%4;
				 color = Color.rgb(iii,60*jj, 0);
				 break;
			 case 1:
				 iii = 255;
				 jj = i%4;
				 color = Color.rgb(60*jj,iii, 50);
				 break;
			 case 2:
				 iii = 255;
				 jj = i%4;
				 color = Color.rgb(60*jj,100,iii);
				 break;
			 case 3:
				 iii = 255;
				 jj = i%4;
				 color = Color.rgb(60*jj,iii-60*jj,iii);
				 break;
			 case 4:
				 iii = 255;
				 jj = i%4;
				 color = Color.rgb(iii,iii-60*jj,60*jj);
				 break;
			 }
		 }
		return color;
	}

	/**
	 * 计算点(x,y)相对于圆心(cx,cy)的角度（0-360）
	 */
	private float getAngle(float x, float y, int cx, int cy) {

		// Upper-left points give 0 to 90, upper-right 90 to 180, lower-right 180 to 270 and
		// lower-left 270 to 360, with screen y growing downward. Example: x - cx = -10 and y - cy
		// = -10 give atan(1), so 45.
		float angle = 0;
		if (x < cx) {

			if (y != cy) {
				angle = (float) (Math.atan(Math.abs((y-cy)/(x - cx))) / Math.PI * 180);
				if(y<cy){
					angle = angle;
				}else{
					angle = 360 - angle;
				}
			}
		} else if (x > cx) {
			if(y!=cy){
				angle = (float) (Math.atan(Math.abs((y-cy)/(x- cx)))/ Math.PI * 180);
				if(y<cy){
					angle = 180 - angle;
				}else{
					angle = 180 + angle;
				}
			}
		}else{
			if(x == cx){
				if(y<cy){
					angle = 90;
				}else{
					angle=270;
				}
			}
		}

		return angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			float y = event.getY();
			
			// The down position only seeds oldAngle; rotation begins with the first move.
			oldAngle = getAngle(x, y, getWidth() / 2, getHeight() / 2);
			
			break;
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;

			float newAngle = getAngle(x, y, cx, cy);
			float deltaAngle = newAngle - oldAngle;
			
			if(deltaAngle>180){
				deltaAngle = deltaAngle-360;
			}else if(deltaAngle<180){
				deltaAngle = deltaAngle+360; 
			}
			startAngle += deltaAngle;
			// Float % keeps the sign of the sum, so the angle stays within (-360, 360).
			startAngle = startAngle % 360;
			oldAngle = newAngle;
			invalidate();
			break;

		// Any other action, such as up or cancel, reports the segment now at the marker.
		default:
			if(mCallback != null){
				PartInfo partInfo = getCurrentParent();
				mCallback.postCurrentPart(this, partInfo);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Walks the arcs from startAngle to find the one covering 90 degrees. For a start in [90, 270)
	 * it steps backwards, subtracting each sweep until the angle is at or below 90. Otherwise it
	 * maps starts above 270 to negatives and steps forward, adding sweeps until the angle reaches
	 * 90. Example: start 30 with values 1 and 3 of total 4 gives 120 after the first arc, so index
	 * 0.
	 */
	public PartInfo getCurrentParent(){
		PartInfo partInfo = new PartInfo();
		if(values != null){
			float angle = startAngle;
			
			if(angle >= 90 && angle < 270){
				for(int i=values.length-1;i>=0;i--){
					float value = values[i];
					
					float parent = value/totalValue;
					angle = angle - parent*360;
					if(angle <= 90){
						partInfo.parentValue = value;
						partInfo.percent = parent;
						partInfo.other = otherValues[i];
						partInfo.index = i;
						partInfo.pardName = names[i];
						break;
					}
				}
			}else{
				if(angle > 270){
					angle = angle - 360;
				}
				
				for(int i=0;i<values.length;i++){
					float value = values[i];
					float parent = value/totalValue;
					angle += parent*360;
					
					if(angle >= 90){
						partInfo.parentValue = value;
						partInfo.percent = parent;
						partInfo.index = i;
						partInfo.other = otherValues[i];
						partInfo.pardName = names[i];
						
						break;
					}
				}
			}
		}
		return partInfo;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		float denity = getResources().getDisplayMetrics().density;
		
		if(names != null){
			Paint paint = new Paint();
			paint.setTextSize(10*getResources().getDisplayMetrics().scaledDensity); 
			paint.setAntiAlias(true);
			
			for(int i=0;i<names.length;i++){
				// Legend dots reuse the segment paints, so names must not be longer than values;
				// the arc loop replaces this stroke width.
				paints[i].setStrokeWidth(4*denity);
				canvas.drawPoint(4*denity, 7*denity + i*20*denity, paints[i]);
				canvas.drawText(names[i], 12*denity, 10*denity + i*20*denity, paint);
			}
		}
		
		
		float offsetAngle = startAngle;
		// The ring is a quarter of the rect width thick; the stroke is centred on the rect edge,
		// so it spreads circleWidth/2 to each side.
		float circleWidth = 0.25f*(circleRect.right - circleRect.left);
		
		for (int i = 0; i < values.length; i++) {
			float value = values[i];
			
			// Example: value 25 of total 100 sweeps 90 degrees, and the next arc starts where this
			// one ends.
			float angle = value/totalValue*360;
			 
			
			
			paints[i].setStrokeWidth(circleWidth);
			canvas.drawArc(circleRect, offsetAngle, angle, false, paints[i]);
			offsetAngle += angle;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Centres the bitmap horizontally, with its bottom on the ring's outer edge (rect bottom
		// plus half the stroke).
		canvas.drawBitmap(circlePoint, (getWidth()-circlePoint.getWidth())/2, circleRect.bottom+circleWidth/2-circlePoint.getHeight(), paint);

		super.onDraw(canvas);
	}
}
