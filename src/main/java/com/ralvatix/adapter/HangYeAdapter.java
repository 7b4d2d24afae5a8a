/*
 * Feeds a list of HangYe entries to an AdapterView, showing each entry's name in a centred white
 * TextView that is built in code rather than inflated from a layout; refresh swaps in a new list
 * and redraws it.
 */
package com.ralvatix.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.data.HangYe;

import java.util.List;

/**
 * 行业列表的adapter
 * 
 */
public class HangYeAdapter extends BaseAdapter {

	private List<HangYe> bus;

	public HangYeAdapter(List<HangYe> bus) {
		this.bus = bus;
	}

	@Override
	public int getCount() {
		return bus == null ? 0 : bus.size();
	}

	@Override
	public HangYe getItem(int position) {
		return bus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Replaces the list reference and triggers a redraw; a null list shows zero rows.
	 */
	public void refresh(List<HangYe> bus) {
		this.bus = bus;
		notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView textView = new TextView(parent.getContext());
			// Converts 16 dp to pixels using the screen density, e.g. 32 px at density 2.0, and
			// uses it as top and bottom padding.
			int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
			textView.setPadding(0, padding, 0, padding);
			textView.setBackgroundColor(0xffffffff);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(parent.getResources().getColor(R.color.black66));
			textView.setTextSize(16);

			convertView = textView;
		}

		((TextView) convertView).setText(bus.get(position).getName());

		return convertView;
	}

}
