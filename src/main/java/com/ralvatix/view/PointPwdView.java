/*
 * A 3x3 pattern-entry view: after initRes supplies the point bitmaps, line colour and padding,
 * moving a finger across a point adds its index (0 to 8, row by row) to an ordered list. onDraw
 * draws chosen and unchosen points, joins chosen ones with lines and trails a line to the finger.
 * The Callback hears of each added point during the move and gets the whole list on any action
 * other than down or move. Point positions are built on the first draw and reused for hit testing,
 * so touches before that select nothing; clearDrawed empties the list for another try.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PointPwdView extends View {

	/**
	 * Chosen point indexes in touch order; an index appears at most once, and lines are drawn in
	 * this order.
	 */
	private List<Integer> drawPoints;
	private Bitmap pointPwd1, pointPwd2;
	private Paint paint, imgPaint;
	private Callback mCallback;
	private int padding;
	/**
	 * Finger position during a move; set to null when the gesture ends, which removes the trailing
	 * line.
	 */
	private Point tempPoint;

	public PointPwdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PointPwdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointPwdView(Context context) {
		this(context, null);
		setWillNotDraw(true);// not draw
	}

	/**
	 * Must run before the view draws or is touched, since it creates the paints and the selection
	 * list those use, and it turns drawing on. Line stroke is a tenth of the chosen bitmap width,
	 * e.g. 80 px gives 8.
	 */
	public void initRes(Bitmap notChooseBp, Bitmap chooseBp, int lineColor, int padding) {
		pointPwd1 = notChooseBp;
		pointPwd2 = chooseBp;
		paint = new Paint();
		paint.setColor(lineColor);
		paint.setStrokeWidth(pointPwd2.getWidth() / 10);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		imgPaint = new Paint();
		imgPaint.setAntiAlias(true);

		this.padding = padding;
		drawPoints = new ArrayList<Integer>();// 初始化点击点集合
		setWillNotDraw(false);// 可以绘画
		invalidate();
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX(), y = event.getY();
			if (circleLocations != null) {
				for (int i = 0; i < circleLocations.size(); i++) {
					Point p = circleLocations.get(i);
					// The hit box uses the unchosen bitmap width on both sides, treating it as
					// square; points already chosen are skipped, and the break adds at most one
					// point per move event.
					if (x > p.x && y > p.y && x < p.x + pointPwd1.getWidth() && y < p.y + pointPwd1.getWidth()
							&& !drawPoints.contains(i)) {
						drawPoints.add(i);
						mCallback.postPointsWhenAdd(drawPoints);
						break;
					}
				}
			}
			tempPoint = new Point((int)x, (int)y);
			invalidate();
			break;
		default:
			// Up, cancel and any other action end the gesture and report the full list, so
			// mCallback must be set by then.
			tempPoint = null;
			invalidate();
			mCallback.postPoints(drawPoints);
			break;
		}
		return true;
	}

	public void setCallback(Callback callBack) {
		this.mCallback = callBack;
	}

	@Override
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, right); 
	 }

	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// The width spec is passed for height as well, so height is measured from the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	 }

	public static abstract class Callback {
		public abstract void postPoints(List<Integer> ponits);

		public abstract void postPointsWhenAdd(List<Integer> ponits);
	}

	public void clearDrawed() {
		drawPoints.clear();
		invalidate();
	}

	private List<Point> circleLocations;// 存放九个点的坐标


	private class Point {// 用来封装点的类
		int x, y;// x代表点的横坐标,y代表点的纵坐标

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Gap between point columns and rows: the width left after both paddings and one bitmap,
		// halved; e.g. width 600, padding 30, bitmap 100 gives 220, so columns start at 30, 250
		// and 470.
		int margin = (getWidth() - padding * 2 - pointPwd1.getWidth()) / 2;
		// Built only once, so a later size change keeps the old grid.
		if (circleLocations == null) {
			circleLocations = new ArrayList<Point>();// 只初始化一次
			for (int i = 0; i < 9; i++) {
				// 添加点,根据图片宽度和内边距计算每个点的位置
				Point point = new Point((i % 3) * margin + padding, (i / 3) * margin + padding);
				circleLocations.add(point);
			}
		}
		for (int i = 0; i < 9; i++) {
			// 绘制点的切换
			if (drawPoints.contains(i)) {
				canvas.drawBitmap(pointPwd2, circleLocations.get(i).x, circleLocations.get(i).y, imgPaint);
				// 绘制选中点
			} else {
				canvas.drawBitmap(pointPwd1, circleLocations.get(i).x, circleLocations.get(i).y, imgPaint);
				// 绘制未选中点
			}
		}
		int stopX=0 , stopY=0;
		int halfR = pointPwd1.getWidth() / 2;
		for (int i = 0, len = (drawPoints.size() - 1); i < len; i++) {
			int startX ,startY;
			// Each later segment starts where the previous one stopped; the first works out its
			// start from the first index.
			if(stopX > 0 && stopY >0){
				startX = stopX;
				startY = stopY;
			}else{
				// Index to centre: column i % 3 and row i / 3 times margin, plus padding and half
				// the bitmap; e.g. index 5 is column 2, row 1.
				startX = (drawPoints .get(i) % 3)* margin + padding + halfR;
			    startY = (drawPoints .get(i) / 3)* margin + padding + halfR;
			}
			stopX = (drawPoints .get(i + 1) % 3)* margin + padding + halfR;
			stopY = (drawPoints .get(i + 1) / 3)* margin + padding + halfR;
			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}
		if(tempPoint != null && drawPoints.size() > 0){
			// With one chosen point no segment was drawn, so the trailing line starts from that
			// point's centre.
			if(stopX == 0 && stopY == 0){
				stopX = (drawPoints .get(0) % 3)* margin + padding + halfR;
				stopY = (drawPoints .get(0) / 3)* margin + padding + halfR;
			}
			canvas.drawLine(stopX, stopY, tempPoint.x, tempPoint.y, paint);  
		}
		super.onDraw(canvas);// 调用父类的方法
	}

}
