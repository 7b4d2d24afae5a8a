/*
 * A row of star ImageViews showing a rating. Attributes give the star count, spacing,
 * clickability, full, half and empty drawables and a starting score, and setStarScore sets each
 * child to the matching drawable. When clicking is on, moving or lifting a finger sets a
 * whole-star score from the touch x. setStarNumber rebuilds the children as blank images, so a
 * setStarScore call is needed after it.
 */
package com.ralvatix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvatix.chat.hx.R;
import com.yixia.camera.demo.log.Logger;

public class StarView extends LinearLayout{

	private Drawable fullRes ,halfRes,emptyRes;
	
	private int rightMargin ,starNumber = 5;
	private boolean canClick ,haveHalf= true;
	private float starScore ;
	
	private int itemWidth ;

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by index in the StarView styleable: 0 spacing, 1 clickable, 2 count,
		// 3 to 5 full, half and empty drawables, 6 score.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StarView);
		rightMargin = ta.getDimensionPixelSize(0,4);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		starNumber = ta.getInt(2,5);// 默认5颗星星
		params.rightMargin = rightMargin;
		for (int i = 0; i < starNumber; i++) {
			ImageView star = new ImageView(context);
			addView(star, params);
		}
		canClick = ta.getBoolean(1,true);
		fullRes = ta.getDrawable(3);
		halfRes = ta.getDrawable(4);
		emptyRes = ta.getDrawable(5);
		starScore = ta.getFloat(6,0);
		// The starting score is drawn only when both the full and empty drawables are given.
		if(fullRes != null && emptyRes != null)
			setStarScore(starScore);
		ta.recycle();
	}

	public StarView(Context context) {
		this(context, null);
	}
	
	public boolean isInited(){
		return emptyRes == null;
	}

	public void setStarNumber(int number){
		this.starNumber = number;
		if(getChildCount() != 0)
			removeAllViews();
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.rightMargin = rightMargin;
		for (int i = 0; i < starNumber; i++) {
			ImageView star = new ImageView(getContext());
			addView(star, params);
		}
	}
	
	public void setCanClick(boolean canClick){
		this.canClick = canClick;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a star row that only shows a score is tapped like any other view
		if(!canClick)
			return super.onTouchEvent(event);
		if(canClick && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)){
			if(itemWidth == 0)
				itemWidth = getWidth() / starNumber;
			int x = (int) event.getX();
			// Touching the first star's width gives 1 star; e.g. five stars, width 200, x 85 gives 85 / 40 + 1 = 3.
			int star = x/itemWidth + 1;
			// Touch scores are always whole numbers, so no half star appears; the value is capped
			// at starNumber at the right edge.
			setStarScore(star > starNumber ? starNumber:star);
		}
		return true;
	}

	private void drawStar(float starScore) {
		// Splits the score: e.g. 3.6 fills three stars, puts the half drawable on the fourth when
		// halves are on, and empties the rest; 3.4 leaves the fourth empty.
		int fullStar = (int) starScore;
		float half = starScore - fullStar;
		for (int i = 0; i < fullStar; i++) {
			ImageView child = (ImageView) getChildAt(i);
			if (child != null)
				child.setImageDrawable(fullRes);
		}
		if (half >= 0.5f && haveHalf) {
			ImageView child = (ImageView) getChildAt(fullStar);
			if (child != null){
				child.setImageDrawable(halfRes);
				// Counting the half star makes the empty loop start after it.
				fullStar ++;
			}
		}
		for (int i = fullStar; i < starNumber; i++) {
			ImageView child = (ImageView) getChildAt(i);
			if (child != null)
				child.setImageDrawable(emptyRes);
		}
	}

	/**
	 * A half id of 0, or halves turned off at call time, keeps the previous half drawable; the new
	 * drawables show only at the next setStarScore.
	 */
	public void setStarStateImageResource(int full , int half, int empty){
		fullRes = getResources().getDrawable(full);
		if(half != 0 && haveHalf)
			halfRes = getResources().getDrawable(half);
		emptyRes = getResources().getDrawable(empty);
	}
	
	public void setHaveHalf(boolean have){
		this.haveHalf = have;
	}
	
	public void setStarScore(float score) {
		Logger.d("set star score ..." + score);
		this.starScore = score;
		drawStar(starScore);
	}
	
	public float getStarScore(){
		return starScore;
	}
}
