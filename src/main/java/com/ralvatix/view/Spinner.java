/*
 * A TextView that works as a drop-down: setPopup stores the adapter, item listener and background,
 * and a click shows a ListView in a PopupWindow below the view, matching its width. The popup is
 * built on the first click that finds items and is reused after that, so setPopup or touchHide
 * calls after that first showing do not reach it. touchHide prepares a touch listener that closes
 * the popup shortly after a finger lifts.
 */
package com.ralvatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Spinner extends TextView {

	private PopupWindow popupSpinner;
	private ListView popList;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private Drawable popBgDrawable;
	private OnTouchListener touchListener;

	public Spinner(Context context) {
		this(context, null);
	}

	public Spinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty adapter makes the click do nothing.
				if (adapter == null || adapter.getCount() == 0)
					return;
				if (popupSpinner == null) {
					popList = new ListView(v.getContext());
					popList.setBackgroundDrawable(popBgDrawable);
					if (adapter != null)
						popList.setAdapter(adapter);
					if (itemClickListener != null) {
						popList.setOnItemClickListener(itemClickListener);
						// The touch listener is attached only when an item listener is also set.
						if(touchListener != null)
							popList.setOnTouchListener(touchListener);
					}
					popupSpinner = new PopupWindow(popList, v.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT);
					popupSpinner.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
					popupSpinner.setOutsideTouchable(true);
					popupSpinner.setTouchable(true);
					// Focusable so the list gets key events, including the back key handled below.
					popupSpinner.setFocusable(true);
					popList.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View view, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK){
								if(popupSpinner.isShowing()){
									popupSpinner.dismiss();
								}
							}
							// Returns false so the key event goes on being handled after the
							// dismiss.
							return false;
						}
					});
					popupSpinner.setOutsideTouchable(true);
				}
				popupSpinner.showAsDropDown(v);
			}
		});
	}

	public void touchHide(){
		touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On lift, a background thread sleeps about 100 ms, then onPostExecute dismisses
				// the popup on the main thread; returning false leaves the touch to the list.
				if(event.getAction() == MotionEvent.ACTION_UP){
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							if(popupSpinner.isShowing()){
								popupSpinner.dismiss();
							}
						}
					}.execute();
				}
				return false;
			}
		};
	}
	
	public boolean isShowing(){
		return popupSpinner == null ? false : popupSpinner.isShowing();
	}
	
	public void dismissPopup(){
		if(popupSpinner != null)
			popupSpinner.dismiss();
	}
	
	/**
	 * Only stores the values; they are used when a click first builds the popup.
	 */
	public void setPopup(ListAdapter adapter,AdapterView.OnItemClickListener l,Drawable popbg){
		this.adapter = adapter;
		this.itemClickListener  = l;
		this.popBgDrawable = popbg;
	}
}
