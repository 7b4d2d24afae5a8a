/*
 * Falling-bitmap animation: setGiftAnimation seeds points at random x positions across the screen.
 * Each onDraw moves every point down by its speed, raises that speed, draws it and removes it once
 * it is below the view. New points are added each frame until the lowest point passes a third of
 * the height. When the list is empty, OverCallback.over runs 100 ms later. isDrawing reports
 * whether points remain, and setGiftAnimation does nothing while they do.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScreenGiftView extends View {

    private Bitmap giftAnimation;
    private List<Point> giftPoints;
    private Random mRandom;
    private int screenWidth;
    /**
     * Speed added per frame, the display density cast to int, so acceleration scales with screen
     * density.
     */
    private int UNIT;
    private boolean morePoint;
    private OverCallback mCallback;

    public ScreenGiftView(Context context) {
        this(context, null);
    }

    public ScreenGiftView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        if (morePoint)
        	randomPoint();
        if (giftPoints.size() > 0) {
            int maxY = 0;
            // Walks backwards so that removing a point does not skip the next one.
            for (int i = giftPoints.size() - 1; i >= 0; i--) {
                Point point = giftPoints.get(i);
                point.y += point.speed;
                if (point.y > getHeight()) {
                    giftPoints.remove(i);
                    continue;
                }
                if (point.y > maxY)
                    maxY = point.y;
                // With density 3 a point starting at speed 0 sits at y 0, 3, 9, 18 on successive
                // frames.
                point.speed += UNIT;
                canvas.drawBitmap(giftAnimation, point.x, point.y, null);
            }
            if (maxY > getHeight() / 3) {
                morePoint = false;
            }
            // Keeps frames coming about every 20 ms while points remain.
            postInvalidateDelayed(20);
        } else {
            if (mCallback != null)
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.over();
                    }
                }, 100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("view onTouch ..." + event.getAction());
        return false;
    }

    public void setCallback(OverCallback callback) {
        this.mCallback = callback;
    }

    public void setGiftAnimation(Bitmap giftAnimation) {
        if (!isDrawing()) {
            this.giftAnimation = giftAnimation;
            giftPoints = new ArrayList<Point>();
            // The x range is the screen width minus the bitmap width, so each bitmap starts fully
            // on screen; it is computed only once, from the first bitmap.
            if (screenWidth == 0)
                screenWidth = getResources().getDisplayMetrics().widthPixels - giftAnimation.getWidth();
            if (mRandom == null)
                mRandom = new Random();
            if (UNIT == 0)
                UNIT = (int) getResources().getDisplayMetrics().density;
            // randomPoint adds 0 to 2 points per call, so this loops until at least one exists;
            // that makes isDrawing true and starts the frame loop.
            while (giftPoints.size() == 0)
                randomPoint();
            morePoint = true;
            invalidate();
        }
    }

    final class Point {
        int x, y, speed;
    }

    public boolean isDrawing() {
        return giftPoints == null || giftPoints.size() == 0 ? false : true;
    }

    private void randomPoint() {
        int size = mRandom.nextInt(3);
        for (int i = 0; i < size; i++) {
            Point point = new Point();
            point.x = mRandom.nextInt(screenWidth);
            giftPoints.add(point);
        }
    }

    public interface OverCallback {
        void over();
    }
}
