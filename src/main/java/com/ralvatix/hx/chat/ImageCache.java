/*
 * Process-wide bitmap cache keyed by name. It is created once, on the first getInstance, and
 * bounded by bitmap byte size with least-recently-used eviction.
 */
package com.ralvatix.hx.chat;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存中的图片缓存(头像等)，按名字存取
 */
public class ImageCache {

	private static ImageCache imageCache;

	private LruCache<String, Bitmap> cache;

	private ImageCache() {
		// 最多用可用内存的八分之一，按字节计
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Returns bytes so the size matches the byte budget; a 100 by 100 ARGB_8888 bitmap
				// counts 400 × 100 = 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (imageCache == null) {
			imageCache = new ImageCache();
		}
		return imageCache;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	/**
	 * Returns the bitmap previously stored under the key, or null.
	 */
	public Bitmap put(String key, Bitmap value) {
		return cache.put(key, value);
	}
}
