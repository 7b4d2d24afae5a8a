/*
 * A row of page indicator dots. drawPagePoint replaces all children with pagerNum ImageViews,
 * showing the current drawable at the chosen position and the normal one elsewhere. Its overloads
 * accept drawable resource ids, or default the position to 0. updateCurrentPoint then moves the
 * highlight from the stored current index to a new one, using the drawables kept from the last
 * drawPagePoint call.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PagePointView extends LinearLayout{

	public 	PagePointView(Context context) {
		this(context, null);
	}
	
	public PagePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public void drawPagePoint(int pagerNum, Drawable normalPage, Drawable currentPage){
		drawPagePoint(pagerNum, 0, normalPage, currentPage);
	}
	
	public void drawPagePoint(int pagerNum, int normalPage, int currentPage){
		drawPagePoint(pagerNum, getResources().getDrawable(normalPage)
				, getResources().getDrawable(currentPage));
	}
	
	public void drawPagePoint(int pagerNum, int currentPagePos, int normalPage, int currentPage){
		drawPagePoint(pagerNum, currentPagePos, getResources().getDrawable(normalPage)
				, getResources().getDrawable(currentPage));
	}
	
	private Drawable normalPoint, currentPoint;
	private int current;
	
	public void drawPagePoint(int pagerNum, int currentPagePos, Drawable normalPage, Drawable currentPage){
		// Clearing first lets this be called again when the page count changes.
		if(getChildCount() != 0) 
			removeAllViews();
		current = currentPagePos;
		normalPoint = normalPage;
		currentPoint = currentPage;
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT
				, LayoutParams.WRAP_CONTENT);
		// One LayoutParams is shared by every dot, giving each a 6dp left margin.
		lp.leftMargin = (int) (6 * getResources().getDisplayMetrics().density);
		for(int i=0;i<pagerNum;i++){
			ImageView v = new ImageView(getContext());
			if(i == currentPagePos){
				v.setImageDrawable(currentPage);
			}else{
				v.setImageDrawable(normalPage);
			}
			addView(v, lp);
		}
	}
	
	public void updateCurrentPoint(int pos){
		// Positions at or beyond the child count are ignored. The old dot is reset before current
		// moves; example: from 0 to 2 of 3 dots, dot 0 turns normal and dot 2 current.
		if(pos < getChildCount()){
			ImageView v = (ImageView) getChildAt(current);
			v.setImageDrawable(normalPoint);
			current = pos;
			v = (ImageView) getChildAt(current);
			v.setImageDrawable(currentPoint);
		}
	}
}
