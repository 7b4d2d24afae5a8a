package com.ralvatix.adapter;

import android.widget.BaseAdapter;

/**
 * 技师列表adapter的基类
 */
public abstract class BaseJishiAdapter extends BaseAdapter {

	/**
	 * 为 false 时(如列表快速滑动中)不从网络下载头像，只显示缓存或默认头像
	 */
	public boolean requestImage = true;
}
