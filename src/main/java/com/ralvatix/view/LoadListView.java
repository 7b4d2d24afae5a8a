/*
 * A ListView that, when a scroll state change finds the first row at the top, shows its header
 * loading bar and asks the listener for older items. Further triggers are ignored until
 * stopRefresh clears the loading flag and hides the bar.
 */
package com.ralvatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralvatix.chat.hx.R;

/**
 * 拉到顶部时加载更早内容的列表。顶部的加载条是列表的头，所以 getAdapter() 得到 HeaderViewListAdapter
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		/** 拉到顶部，加载更早的内容；加载完调用 stopRefresh() */
		void onLoadMore();
	}

	private IXListViewListener listener;
	private View headerContent;
	private boolean pullRefreshEnable = true;
	private boolean loading;

	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.load_more_header, null);
		headerContent = header.findViewById(R.id.load_more_content);
		headerContent.setVisibility(View.GONE);
		// The header is added as non-selectable, so it takes position 0 and every adapter position
		// shifts up by one.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	/**
	 * 加载结束，收起加载条
	 */
	public void stopRefresh() {
		loading = false;
		headerContent.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This check runs on scroll state changes, not on every scroll frame. Position 0 is the
		// header, so it fires whenever the header row is the first one visible.
		if (getFirstVisiblePosition() == 0 && pullRefreshEnable && !loading && listener != null) {
			loading = true;
			headerContent.setVisibility(View.VISIBLE);
			listener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
