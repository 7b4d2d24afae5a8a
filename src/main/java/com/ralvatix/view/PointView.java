/*
 * A display-only 3x3 grid of points that mirrors a selection list. initRes supplies the unchosen
 * and chosen bitmaps and turns drawing on, updateShowHandPoint replaces the index list, and onDraw
 * draws the chosen bitmap for each index found in it. Points sit a third of the view width apart,
 * and their positions are computed once on the first draw.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PointView extends View {

	private List<Integer> drawPoints;
	private Bitmap pointPwd1, pointPwd2;
	private Paint imgPaint;
	
	public PointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PointView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointView(Context context) {
		this(context, null);
		setWillNotDraw(true);// not draw
	}

	public void initRes(Bitmap notChooseBp, Bitmap chooseBp) {
		pointPwd1 = notChooseBp;
		pointPwd2 = chooseBp;

		imgPaint = new Paint();
		imgPaint.setAntiAlias(true);

		drawPoints = new ArrayList<Integer>();// 初始化点击点集合
		setWillNotDraw(false);// 可以绘画
		invalidate();
	}
	
	/**
	 * Keeps the caller's list object itself, so the caller's later changes show on the next redraw
	 * and clearDrawed empties the caller's list.
	 */
	public void updateShowHandPoint(List<Integer> drawed){
		this.drawPoints = drawed;
		invalidate();
	}

	@Override
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, right); 
	 }

	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// Height is measured with the width spec, so the view is sized from its width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	 }

	public static abstract class Callback{
		public abstract void postPoints(List<Integer> ponits);
	}

	public void clearDrawed(){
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

	public void onDraw(Canvas canvas) {
		// Each cell is a third of the width, and bitmaps are drawn at the cell's top-left corner;
		// e.g. width 90 puts columns at 0, 30 and 60.
		int margin = getWidth() / 3;
		if (circleLocations == null) {
			circleLocations = new ArrayList<Point>();// 只初始化一次
			for (int i = 0; i < 9; i++) {
				// 添加点,按控件宽度三等分计算每个点的位置
				Point point = new Point((i % 3) * margin, (i / 3) * margin);
				circleLocations.add(point);
			}
		}
		// Indexes map row by row to the cached positions; a list value outside 0 to 8 draws
		// nothing.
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
		super.onDraw(canvas);// 调用父类的方法
	}

}
