/*
 * Backs a time-range spinner with a list of TimeSelectBean. Each row is item_time_spinner showing
 * the bean's date name, and the row id is its position. The list is kept by reference, so changes
 * to it show after notifyDataSetChanged.
 */
package com.ralvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.TimeSelectBean;

import java.util.List;

/**
 * 时间段选择下拉框(今天、昨天、本周……)的adapter
 */
public class TimeSpinnerAdapter extends BaseAdapter {

	private List<TimeSelectBean> times;
	private Context context;

	public TimeSpinnerAdapter(List<TimeSelectBean> times, Context context) {
		this.times = times;
		this.context = context;
	}

	@Override
	public int getCount() {
		return times.size();
	}

	@Override
	public TimeSelectBean getItem(int position) {
		return times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; its text is set again below, so it never keeps
		// another item's name.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_time_spinner, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_spinner_name)).setText(times.get(position).getDateName());
		return convertView;
	}
}
