/*
 * Base screen that gives subclasses one reusable wait dialog and an empty click handler they can
 * override.
 */
package com.ralvatix.hx.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

/**
 * 界面的基类：等待框，以及子类用 setOnClickListener(this) 接收的点击
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	private ProgressDialog progressDialog;

	/**
	 * 显示等待框
	 * @param msg 提示文字
	 * @param cancelable 能否按返回键取消
	 */
	public void showProgressDialog(String msg, boolean cancelable) {
		// A single dialog is created on first use and reused, so repeated calls just update its
		// text and cancelability.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		// Skips showing while the screen is finishing, because showing a dialog on a finishing
		// screen can fail.
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
	}
}
