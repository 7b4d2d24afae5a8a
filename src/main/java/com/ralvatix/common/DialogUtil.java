/*
 * Builds and shows a confirm and cancel dialog in which both buttons share one listener. The
 * listener tells the buttons apart by view id and reaches the dialog through the view's tag.
 */
package com.ralvatix.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;

public class DialogUtil {

	/**
	 * 显示有“确定”(dialog_sure)和“取消”(dialog_cancel)两个键的对话框。两个键点击时都交给 listener，
	 * 键的 tag 是这个对话框，由 listener 关闭。
	 * @param sure 确定键的文字，null 时用默认文字
	 * @param cancel 取消键的文字，null 时用默认文字
	 */
	public static Dialog showSureCancelDialog(Context context, String message, String sure, String cancel,
			View.OnClickListener listener) {
		Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_cancel);
		((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		TextView sureView = (TextView) dialog.findViewById(R.id.dialog_sure);
		TextView cancelView = (TextView) dialog.findViewById(R.id.dialog_cancel);
		if (sure != null) {
			sureView.setText(sure);
		}
		if (cancel != null) {
			cancelView.setText(cancel);
		}
		// The tag is the listener's only handle on this dialog, so it can dismiss the dialog from
		// either button.
		sureView.setTag(dialog);
		cancelView.setTag(dialog);
		sureView.setOnClickListener(listener);
		cancelView.setOnClickListener(listener);
		dialog.show();
		return dialog;
	}
}
