/*
 * Turns emoticon codes in text into inline images; CODES and ICONS are parallel arrays, so entry i
 * of one must match entry i of the other.
 */
package com.ralvatix.hx.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.ralvatix.chat.hx.R;

/**
 * 把消息文字中的表情代码换成表情图片
 */
public class SmileUtils {

	// 表情代码和对应的图片
	private static final String[] CODES = { "[:D]" };
	private static final int[] ICONS = { R.drawable.ee_2 };

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
		String s = spannable.toString();
		for (int i = 0; i < CODES.length; i++) {
			int index = s.indexOf(CODES[i]);
			while (index >= 0) {
				int end = index + CODES[i].length();
				// Leaves a range alone if it already has an image span, such as one carried over
				// from the input text.
				if (spannable.getSpans(index, end, ImageSpan.class).length == 0) {
					spannable.setSpan(new ImageSpan(context, ICONS[i]), index, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Searches again from the end of the match, so "[:D][:D]" gets two spans, at 0–4
				// and 4–8.
				index = s.indexOf(CODES[i], end);
			}
		}
		return spannable;
	}
}
