/*
 * Draws a radar-style pulse. While active, each onDraw grows a filled circle around (centerX,
 * centerY) by unit pixels, fades its alpha and redraws itself after 40 ms. Once the radius reaches
 * the view width, it resets to startSize and waits one second before the next pulse. Call init for
 * the centre and start size before startDraw, which takes its step from the current width and so
 * needs the view laid out.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.yixia.camera.demo.log.Logger;

public class LeidaFindView extends View {

	private int centerX, centerY;
	private int startSize;
	private int unit;
	private int maxRadius;
	private float radius;
	private Paint paint;
	private boolean drawFindAnimation;
	/**
	 * RGB of the pulse colour; only the alpha changes per frame.
	 */
	private int animationR = 0XA8, animationG = 0X96, animationB = 0XE9;
	
	public LeidaFindView(Context context) {
		this(context, null);
	}
	
	public LeidaFindView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LeidaFindView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(drawFindAnimation){
			radius += unit;
			if(radius >= maxRadius){
				radius = startSize;
				//清空画布，一秒后重新开始扩散
				canvas.drawColor(0);
				postInvalidateDelayed(1000);
			} else {
				// Alpha falls by 2 per step past startSize; example: 50 steps gives 195 - 100 =
				// 95, and it is held at 0 rather than going negative.
				int a = (int) (195 - (radius - startSize)/unit*2);
				if(a<0){
					a=0;
				}
				paint.setColor(Color.argb(a, animationR, animationG, animationB));
				canvas.drawCircle(centerX, centerY, radius, paint);
				postInvalidateDelayed(40);
			}
		} else {
			canvas.drawColor(0);
		}
	}

	//开始绘画
	public void startDraw() {
		drawFindAnimation = true;
		if(paint == null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Spreads a pulse over about 80 steps; example: width 800 and startSize 0 give unit
			// 10, so about 3.2 s per pulse at 40 ms a frame.
			unit = (getWidth() - startSize)/80;
			maxRadius = getWidth();
		}
		invalidate();
	}

	public void stopDraw() {
		drawFindAnimation = false;
		// Resetting the radius makes the next startDraw begin from startSize.
		radius = startSize;
		invalidate(); 
	}
	
	public boolean isDrawFindAnimation(){
		return drawFindAnimation;
	}
	
	public void init(int centerX, int centerY, int startSize){
		Logger.d("centerx = " + centerX + "  " + centerY);
		this.centerX = centerX;
		this.centerY = centerY;
		this.startSize = startSize;
	}
	
	//用来获取圆心x坐标
	public int getCenter(){
		return centerX;
	}
}
