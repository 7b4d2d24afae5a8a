/*
 * A compound button made of an ImageView followed by a TextView, both set up from the
 * ComplexButton styleable attributes. On press it swaps in the pressed drawable and text colour,
 * and it restores the normal ones on release or cancel. Calling super.onTouchEvent keeps View's
 * click handling. With the rect attribute set, it measures itself square from the width.
 */
package com.ralvatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;

public class ComplexButton extends LinearLayout {

	private TextView labelText;
	private ImageView label;
	private Drawable normalLabel;
	private Drawable clickLabel;
	private int normalTextColor;
	private int clickTextColor;

	private boolean rect;

	public ComplexButton(Context context) {
		this(context, null);
	}

	@SuppressLint("NewApi")
	public ComplexButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray type = context.obtainStyledAttributes(attrs,
				R.styleable.ComplexButton, 0, 0);
		// Attributes are read by position in R.styleable.ComplexButton, so these indexes follow
		// that array's order. Without a pressed drawable, the normal one is reused.
		normalLabel = type.getDrawable(0);
		clickLabel = type.getDrawable(1);
		if(clickLabel == null) clickLabel = normalLabel;
		normalTextColor = type.getColor(2, 0xFFFFFFFF);
		clickTextColor = type.getColor(3, 0xFFFFFFFF);
		// The size is read as an integer (default 14), and setTextSize treats it as scaled pixels.
		float textSize = type.getInt(4, 14);
		String textStr = type.getString(5);
		int margin = type.getDimensionPixelSize(6, 2);
		rect = type.getBoolean(7, false);
		type.recycle();

		label = new ImageView(context);
		labelText = new TextView(context);
		labelText.setText(textStr);
		labelText.setTextColor(normalTextColor);
		labelText.setTextSize(textSize);
		label.setImageDrawable(normalLabel);

		addView(label);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// The margin separates the text from the image along the orientation, which LinearLayout
		// has already read from the XML attributes in super.
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			lp.leftMargin = margin;
		} else {
			lp.topMargin = margin;
		}
		lp.gravity = Gravity.CENTER;
		lp.bottomMargin = (int)(8*(getResources().getDisplayMetrics().density));
		addView(labelText, lp);
	}

	public TextView getLabelView() {
		return labelText;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rect) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false never intercepts, so child views still receive touches directly.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			label.setImageDrawable(clickLabel);
			labelText.setTextColor(clickTextColor);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			label.setImageDrawable(normalLabel);
			labelText.setTextColor(normalTextColor);
			break;
		}

		// Returning super's result keeps View's click and pressed-state handling.
		return super.onTouchEvent(ev);
	}
}
