/*
 * Adds a load that takes a placeholder resource, shown while loading, for an empty URL and after a
 * failure. Unlike the one-argument load, it passes the URL on without adding a host.
 */
package com.ralvatix.component;

import android.content.Context;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 可带默认图的网络图片：下载中、地址为空或下载失败时显示默认图
 */
public class WebImageViewPS extends WebImageView {

	public WebImageViewPS(Context context) {
		super(context);
	}

	public WebImageViewPS(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param defaultImage 默认图的资源ID
	 */
	public void load(String url, int defaultImage) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImage)
				.showImageForEmptyUri(defaultImage)
				.showImageOnFail(defaultImage)
				.build();
		ImageLoader.getInstance().displayImage(url, this, options);
	}
}
