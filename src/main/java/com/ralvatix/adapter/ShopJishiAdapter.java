/*
 * Lists a shop's JishiInfo entries on the care_item layout, each with a name, sign and head image,
 * plus a cancel button that removes the entry. The head image comes from a file named by guid in
 * the head cache directory, else is fetched through Common.getAndSetImageBitmap, else falls back
 * to the placeholder. Confirming removal drops the entry from the shared list, redraws, and posts
 * a removetech action for the member id through App.addNetPoll.
 */
package com.ralvatix.adapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.JishiInfo;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ShopJishiAdapter extends BaseJishiAdapter {

	private List<JishiInfo> cares;

	public ShopJishiAdapter(List<JishiInfo> cares) {
		this.cares = cares;
	}

	@Override
	public int getCount() {
		return cares == null ? 0 : cares.size();
	}

	/**
	 * Swaps in a new list and redraws; the cancel handler then removes entries from whichever list
	 * is current.
	 */
	public void update(List<JishiInfo> cares) {
		this.cares = cares;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only inflation is skipped for recycled views; the child views are looked up again on
		// every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.care_item, null);
		}
		final App app = App.getInstance();
		final JishiInfo care = cares.get(position);
		TextView careName = (TextView) convertView
				.findViewById(R.id.care_item_name);
		careName.setText(care.getJishiName());
		ImageView head = (ImageView) convertView.findViewById(R.id.care_head);
		File headFile = new File(Common.getCacheDir(app, "head"), care.getGuid());
		// A cached file that fails to decode falls back to the placeholder rather than being
		// fetched again.
		if (headFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(headFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap headBmp = BitmapFactory.decodeStream(is);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(headBmp != null){
				head.setImageBitmap(headBmp);
			} else {
				head.setImageResource(R.drawable.temp_head_rect);
			}
		} else {
			String path = care.getImagePath();
			if (path == null || path.length() == 0) {
				head.setImageResource(R.drawable.temp_head_rect);
			} else {
				// Relative paths get the media host prefix; the cache file and the size 128 are
				// passed along with the view.
				if (!path.startsWith("http"))
					path = "http://media.techshop.example" + path;
				Common.getAndSetImageBitmap(App.getInstance(), head, headFile,
						path, 128);
			}
		}
		TextView sign = (TextView) convertView.findViewById(R.id.care_sign);
		sign.setText(care.getSign());
		// The listener is set again on each bind, so it captures this row's entry.
		convertView.findViewById(R.id.care_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						final Dialog sureDialog = new Dialog(v.getContext(),
								R.style.Dialog);
						sureDialog.setContentView(R.layout.dialog_sure_cancel);
						sureDialog.show();
						TextView message = (TextView) sureDialog
								.findViewById(R.id.dialog_message);
						message.setText("确定将技师   ‘" + care.getJishiName() + "’ 清除出本店吗?");
						sureDialog.findViewById(R.id.dialog_cancel)
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										sureDialog.dismiss();
									}
								});
						TextView sure = (TextView) sureDialog
								.findViewById(R.id.dialog_sure);
						sure.setText("清除");
						sure.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								sureDialog.dismiss();
								// The entry is removed locally before the server call is queued,
								// without waiting for it.
								cares.remove(care);
								notifyDataSetChanged();
								Logger.d("remove jishi id = "
										+ care.getJishiName() + "   "
										+ care.getId());
								App.getInstance()
										.addNetPoll(
												"http://api.techshop.example/minister.aspx",
												new String[] { "action",
														"removetech",
														"memberid",
														String.valueOf(care
																.getId()) });
							}
						});
					}
				});

		return convertView;
	}
}
