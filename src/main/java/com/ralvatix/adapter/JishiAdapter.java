/*
 * Binds JishiInfo rows to the jishi_item layout, filling name, sign, score, a km distance label, a
 * state icon shown only for state 3, and a head image. Head images come, in order, from the
 * in-memory ImageCache keyed by guid, from a file named by guid in the head cache directory, or
 * from a Volley request, and the ChatDB head_image table is kept in step with each row. Each bind
 * stamps the head ImageView with the current time, and later image results are applied only while
 * that stamp still matches, so a recycled row does not get another row's image.
 */
package com.ralvatix.adapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.ImageCache;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class JishiAdapter extends BaseJishiAdapter {

	private List<JishiInfo> jishiList;

	public JishiAdapter(List<JishiInfo> jishis) {
		jishiList = jishis;
	}

	@Override
	public int getCount() {
		return jishiList == null ? 0 : jishiList.size();
	}

	@Override
	public Object getItem(int position) {
		return jishiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stamp for this bind. It is stored as the head view's tag and compared later, so late
		// image results for a recycled view are dropped.
		long time = System.currentTimeMillis();
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.jishi_item, null);
			holder = new ViewHolder();
			holder.distance = (TextView) convertView
					.findViewById(R.id.jishi_distance);
			holder.head = (ImageView) convertView.findViewById(R.id.jishi_head);
			holder.jishiSign = (TextView) convertView
					.findViewById(R.id.jishi_sign);
			holder.jishiState = (ImageView) convertView
					.findViewById(R.id.jishi_state);
			holder.name = (TextView) convertView
					.findViewById(R.id.jishi_item_name);
			holder.score = (TextView) convertView
					.findViewById(R.id.jishi_v_score);

			convertView.setTag(holder);
		}

		// holder is only set when a new view is inflated; recycled views reuse the holder saved as
		// their tag.
		if (holder == null) {
			holder = (ViewHolder) convertView.getTag();
		}

		JishiInfo jishi = jishiList.get(position);

		// show the image
		String url = jishi.getImagePath();
		String guid = jishi.getGuid();
		// A null path, or one not ending in .png or .jpg in any letter case, gets the shared
		// placeholder. The placeholder is decoded once and cached under "temp_head", and no
		// download is started.
		if (url == null
				|| (!url.toLowerCase().endsWith(".png") && !url.toLowerCase()
						.endsWith(".jpg"))) {
			// use db
			Bitmap bmp = ImageCache.getInstance().get("temp_head");
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(parent.getResources(),
						R.drawable.temp_head_rect);
				ImageCache.getInstance().put("temp_head", bmp);
			}
			holder.head.setTag(time);
			holder.head.setImageBitmap(bmp);
			ChatDB chatDB = ChatDB.getInstance(parent.getContext());
			String dbName = chatDB.getImageName(guid);
			// Records the row in ChatDB only if no image name is stored for this guid and the path
			// is not blank.
			if (dbName == null) {
				if (jishi.getImagePath() != null
						&& jishi.getImagePath().trim().length() > 0)
					chatDB.insertImageInfo(guid, jishi.getJishiName(),
							jishi.getImagePath(), jishi.getId(),
							jishi.getVideoPath(), jishi.getWorkNumber(),
							jishi.getJishiState(), jishi.getShopName(),
							jishi.getShopAddr());
			}
		} else {
			App app = App.getInstance();
			holder.head.setTag(time);
			getHeadImageAndSave(app, url, guid, jishi.getJishiName(),
					holder.head, jishi.getId(), jishi.getVideoPath(),
					jishi.getWorkNumber(), jishi.getJishiState(),
					jishi.getShopAddr(), jishi.getShopName(), time);
		}
		// the state
		if (jishi.getJishiState() == 3) {
			// show
			if (holder.jishiState.getVisibility() != View.VISIBLE)
				holder.jishiState.setVisibility(View.VISIBLE);
		} else {
			// hide
			if (holder.jishiState.getVisibility() != View.INVISIBLE)
				holder.jishiState.setVisibility(View.INVISIBLE);
		}

		// set the text
		holder.name.setText(jishi.getJishiName());
		holder.jishiSign.setText(jishi.getSign());
		holder.score.setText(String.valueOf(jishi.getvScore()));
		holder.distance.setText(getDistanceLabel(jishi.getDistance()));
		return convertView;
	}

	/**
	 * Loads one row's head image and keeps ChatDB in step. The DB read and any type update run on
	 * the calling thread. The method then either shows the guid's bitmap from memory at once or
	 * starts an AsyncTask that reads from disk or the network.
	 */
	@SuppressLint("NewApi")
	private void getHeadImageAndSave(final App app, final String path,
			final String guid, final String userName,
			final ImageView headImage, final int memberID,
			final String videoPath, final String workID, final int type,
			final String address, final String shopName, final long time) {
		final File head = new File(Common.getCacheDir(app, "head"), guid);
		String imgPath = null;
		int userType = type;
		final SQLiteDatabase sql = ChatDB.getInstance(app).getDatabase();
		Cursor cursor = sql.rawQuery(
				"select image_name , user_type from head_image where guid=?",
				new String[] { guid });
		// If several rows match the guid, the last one read wins. With no row, userType stays
		// equal to type, so no update happens.
		while (cursor.moveToNext()) {
			imgPath = cursor.getString(0);
			userType = cursor.getInt(1);
		}
		cursor.close();
		// A changed type rewrites user_type together with the shop name and address.
		if (userType != type) {
			ContentValues values = new ContentValues();
			values.put("user_type", type);
			values.put("shop_name", shopName);
			values.put("shop_address", address);
			sql.update("head_image", values, "guid=?", new String[] { guid });
		}
		final String dbName = imgPath;
		// Takes the part of the path from the last '/' (kept) up to the last '.' (dropped), so
		// "/img/a1.png" gives "/a1". This value is what gets stored as image_name.
		final String name = path.substring(
				path.lastIndexOf("/"), path.lastIndexOf("."));
		Bitmap jishiHeadBmp = ImageCache.getInstance().get(guid);
		if (jishiHeadBmp != null) {
			headImage.setImageBitmap(jishiHeadBmp);
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					boolean getNet = true;
					String result;
					Bitmap jishiHeadBmp;
					// Disk hit: makes sure ChatDB has a row, decodes the file and caches it under
					// guid, and makes no network request.
					if (head.exists()) {
						if (dbName == null) {
							ChatDB.getInstance(App.getInstance())
									.insertImageInfo(guid, userName, name,
											memberID, videoPath, workID, type,
											shopName, address);
						}
						getNet = false;
						InputStream is = null;
						try {
							is = new FileInputStream(head);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						jishiHeadBmp = BitmapFactory.decodeStream(is);
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (jishiHeadBmp != null) {
							ImageCache.getInstance().put(guid, jishiHeadBmp);
						}

						result = guid;
					} else {
						// No file: the placeholder becomes the result, so onPostExecute shows it
						// while any download runs.
						if (ImageCache.getInstance().get("temp_head") == null) {
							jishiHeadBmp = BitmapFactory.decodeResource(
									headImage.getResources(),
									R.drawable.temp_head_rect);
							ImageCache.getInstance().put("temp_head",
									jishiHeadBmp);
						}
						result = "temp_head";
					}

					// The download is gated by the inherited requestImage flag as well as by the
					// disk miss.
					if (getNet && requestImage) {
						if (ImageCache.getInstance().get("temp_head") == null) {
							jishiHeadBmp = BitmapFactory.decodeResource(
									headImage.getResources(),
									R.drawable.temp_head_rect);
							ImageCache.getInstance().put("temp_head",
									jishiHeadBmp);
						}
						// The requested width and height come from head_size in pixels, capped at
						// 256, so 300 px becomes 256.
						int size = app.getResources().getDimensionPixelSize(
								R.dimen.head_size);
						Logger.d("head image size = " + size);
						String url = path;
						// Relative paths are prefixed with the media host.
						if (!url.startsWith("http"))
							url = "http://media.techshop.example" + url;
						if (size > 256)
							size = 256;
						ImageRequest request = new ImageRequest(url,
								new Response.Listener<Bitmap>() {

									@Override
									public void onResponse(Bitmap response) {
										if (response == null) {
											return;
										}
										// Draws only if the view still carries this bind's stamp;
										// the DB, memory cache and file are updated either way.
										long tag = (Long) headImage.getTag();
										ChatDB db = ChatDB.getInstance(App
												.getInstance());
										if (time == tag)
											headImage.setImageBitmap(response);
										// Updates the row if one existed when the task was set up;
										// otherwise inserts one with an empty video path.
										if (dbName != null) {
											db.updateImageInfo(guid,
													"image_name", name);
										} else {
											db.insertImageInfo(guid, userName,
													name, memberID, "", workID,
													type, shopName, address);
										}
										ImageCache.getInstance().put(guid,
												response);
										OutputStream out = null;
										try {
											out = new FileOutputStream(head);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										// Saving the PNG under the guid lets later binds take the
										// disk branch instead of downloading.
										if (out != null)
											response.compress(
													Bitmap.CompressFormat.PNG,
													100, out);

									}
								}, size, size, Bitmap.Config.ARGB_8888,
								null);
						// The request is queued through App, and its callback arrives separately
						// from this task's onPostExecute.
						app.addRequest(request);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// Looks the bitmap up in ImageCache by the returned key, either guid or
					// "temp_head". It is skipped if the view has since been rebound, since the
					// Long stamp no longer equals the tag.
					if (result != null
							&& Long.valueOf(time).equals(headImage.getTag())) {
						Bitmap jishiHeadBmp = ImageCache.getInstance().get(
								result);
						headImage.setImageBitmap(jishiHeadBmp);
					}
				}

			}.execute();
		}
	}

	/**
	 * Divides the input by 1000 overall and prints one decimal, so 1234 gives 12.34, then 1.234,
	 * shown as "1.2km". Inputs below 10 are clamped to "0.1km".
	 */
	private String getDistanceLabel(int distance) {
		float d = distance / 100f;
		if (d < 0.1)
			d = 0.1f;
		else
			d = d / 10f;
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(d) + "km";
	}

	/**
	 * View references found once per inflated view and reused through the view's tag.
	 */
	static class ViewHolder {
		TextView distance;
		ImageView head;
		TextView jishiSign;
		ImageView jishiState;
		TextView name;
		TextView score;
	}

}
