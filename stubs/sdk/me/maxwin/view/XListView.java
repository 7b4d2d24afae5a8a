package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh list: a ListView with one header row in front of the items,
 * which a pull down at the top opens (released far enough it refreshes), and a footer row after
 * them, which a pull up past the end or a click loads more from. The listener hears onRefresh /
 * onLoadMore once each until the caller's stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView header;
	private final TextView footer;
	private final int trigger;
	private IXListViewListener listener;
	private boolean refreshEnabled = true;
	private boolean loadEnabled;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;
	private float footerPull;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		trigger = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		// in a box, so that a height of 0 shows nothing (a list measures a row of height 0 by its
		// text); the box keeps 1 px, so that the list still counts it as shown at the top
		LinearLayout headerBox = new LinearLayout(context);
		headerBox.setMinimumHeight(1);
		headerBox.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerBox, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("查看更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		showFooter();
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
		if (!refreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		loading = false;
		footer.setText("查看更多");
		showFooter();
	}

	public void stopRefresh() {
		refreshing = false;
		header.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = lastY < 0 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = header.getLayoutParams().height;
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				setHeaderHeight(height + (int) (dy / 2));
				header.setText(header.getLayoutParams().height > trigger ? "松开刷新" : "下拉刷新");
				return true;
			}
			if (loadEnabled && !loading && getLastVisiblePosition() == getCount() - 1 && (footerPull > 0 || dy < 0)) {
				footerPull = Math.max(0, footerPull - dy / 2);
				footer.setText(footerPull > trigger ? "松开加载更多" : "查看更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && header.getLayoutParams().height > trigger) {
				refreshing = true;
				header.setText("正在刷新...");
				setHeaderHeight(trigger);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			if (footerPull > trigger) {
				startLoadMore();
			}
			footerPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		if (loadEnabled && !loading) {
			loading = true;
			footer.setText("正在加载...");
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = Math.max(0, height);
		header.setLayoutParams(params);
	}

	private void showFooter() {
		footer.setVisibility(loadEnabled ? VISIBLE : GONE);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, loadEnabled ? trigger : 0));
	}
}
