/*
 * An ImageView that passes its URL to the shared ImageLoader. A path starting with "/" first gets
 * the static host put in front, so "/a.png" becomes that host followed by "/a.png".
 */
package com.ralvatix.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示网络图片的 ImageView，图片由 App 配置好的 ImageLoader 下载并缓存
 */
public class WebImageView extends ImageView {

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 下载并显示图片
	 */
	public void load(String url) {
		if (url != null && url.startsWith("/")) {
			url = "http://static.example" + url;
		}
		ImageLoader.getInstance().displayImage(url, this);
	}
}
