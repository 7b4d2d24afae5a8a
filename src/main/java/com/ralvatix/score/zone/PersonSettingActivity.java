/*
 * Profile screen: shows the user's details from App's UserInfo, plays the user's video, and
 * manages a grid of photos and videos fetched from the backend. The walls array is the shared
 * state. WallAdapter draws it plus one trailing add cell; initWall replaces it, uploadPhoto adds
 * to it, and the wall viewer returns an edited copy through onActivityResult. Adding a photo
 * chains activities keyed by request codes: camera or gallery, then crop, then upload. A recorded
 * video only reloads the wall. Network and file work run on background threads, and views are
 * touched only through runOnUiThread or onPostExecute.
 */
package com.ralvatix.score.zone;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.avoscloud.AVFile;
import com.qd.recorder.FFmpegRecorderActivity;
import com.ralvatix.chat.App;
import com.ralvatix.chat.HandPwdActivity;
import com.ralvatix.chat.NewHandPwdActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.component.WebImageViewPS;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.UrlConstantAPI;
import com.ralvatix.data.UserInfo;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.ui.tools.CropImageActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：自己的视频、照片墙(照片和视频，照片认证和视频认证由此进入，最后一格添加照片或视频)、
 * 签名、所在店铺、账号保护(手势密码)、绑定的手机和推荐人
 */
public class PersonSettingActivity extends TopBackActivity {

	/**
	 * Request codes that onActivityResult switches on; each must stay distinct.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private static final int CROP_PHOTO = 3;
	private static final int RECORD_VIDEO = 4;
	private static final int SHOW_WALL = 5;

	/**
	 * Starts empty, so the grid shows only the add cell until initWall returns; every update
	 * replaces the whole array.
	 */
	private Wall[] walls = new Wall[0];
	private WallAdapter mAdapter;
	private GridView grid;
	private int pictureSize;
	/**
	 * Fixed camera output path; each capture overwrites the last.
	 */
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_setting);
		initTop("个人资料");
		// The cell size below subtracts five margins (one before each of the four columns and one
		// after the last) from the width, then divides by four: 1080 px with a 20 px margin gives
		// (1080 - 100) / 4 = 245.
		cameraFile = new File(Common.getCacheDir(this, "wall"), "camera.jpg");
		// 一行四张
		pictureSize = (getResources().getDisplayMetrics().widthPixels - 5
				* getResources().getDimensionPixelSize(R.dimen.horizontal_margin)) / 4;
		grid = (GridView) findViewById(R.id.ps_wall);
		mAdapter = new WallAdapter();
		grid.setAdapter(mAdapter);
		// Sets the grid height for the lone add cell before any data arrives.
		mAdapter.notifyDataSetChanged();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position equal to walls.length is the add cell, since getCount is one more
				// than the array length.
				if (position == walls.length) {
					showAddDialog();
				} else {
					Intent intent = new Intent(view.getContext(), ShowPicutreWallActivity.class);
					// The whole array is sent; the edited copy comes back under extra "wall" in
					// onActivityResult.
					intent.putExtra("walls", walls);
					intent.putExtra("index", position);
					startActivityForResult(intent, SHOW_WALL);
				}
			}
		});
		View.OnClickListener rows = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ps_video_parent:
					playVideo();
					break;
				case R.id.ps_choose_shop:
					startActivity(new Intent(v.getContext(), InWhichShopActivity.class));
					break;
				case R.id.ps_protent_account:
					// 设过手势密码时先验证，没有设过时新建
					File pwd = new File(Common.getCacheDir(getApplicationContext(), "cache"), "pwd");
					startActivity(new Intent(v.getContext(), pwd.exists() ? HandPwdActivity.class : NewHandPwdActivity.class));
					break;
				case R.id.ps_current_phone:
					startActivity(new Intent(v.getContext(), AuthPhoneActivity.class));
					break;
				}
			}
		};
		findViewById(R.id.ps_video_parent).setOnClickListener(rows);
		findViewById(R.id.ps_choose_shop).setOnClickListener(rows);
		findViewById(R.id.ps_protent_account).setOnClickListener(rows);
		findViewById(R.id.ps_current_phone).setOnClickListener(rows);
		((VideoView) findViewById(R.id.current_video)).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Brings back the play icon that playVideo hid.
				findViewById(R.id.ps_play_icon).setVisibility(View.VISIBLE);
			}
		});
		initWall();
	}

	/**
	 * 换了店铺、绑了手机回来时显示新的资料
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UserInfo user = App.getInstance().getUserInfo();
		((TextView) findViewById(R.id.ps_my_name)).setText(user.getUserName());
		((TextView) findViewById(R.id.writed_shuo)).setText(user.getSign());
		((TextView) findViewById(R.id.ps_in_which_shop)).setText(user.getShopName());
		((TextView) findViewById(R.id.ps_current_phone)).setText(user.getPhone());
		((TextView) findViewById(R.id.ps_link_man)).setText(user.getLinkMan());
	}

	/**
	 * 播放自己的视频，本地没有时先从文件存储下载
	 */
	private void playVideo() {
		// The stored value is used both as the AVFile object id and, through its last path
		// segment, as the local cache file name.
		final String path = App.getInstance().getUserInfo().getVideoPath();
		if (path == null || path.length() == 0) {
			Toast.makeText(this, "你还没有录制视频!", Toast.LENGTH_LONG).show();
			return;
		}
		final File videoFile = new File(Common.getVideoPath(this, path));
		if (videoFile.exists()) {
			findViewById(R.id.ps_play_icon).setVisibility(View.GONE);
			VideoView video = (VideoView) findViewById(R.id.current_video);
			video.setVideoURI(Uri.fromFile(videoFile));
			video.start();
			return;
		}
		// Missing file: the download runs on a worker thread, and on success playVideo is called
		// again, which now finds the file and plays it.
		showProgressDialog("视频加载中……", true);
		new Thread() {
			public void run() {
				boolean loaded = false;
				try {
					// getData blocks during the download; any exception counts as failure.
					Common.saveBuffer(videoFile, AVFile.withObjectId(path).getData());
					loaded = true;
				} catch (Exception e) {
					Logger.e("load video " + e);
				}
				final boolean play = loaded;
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						if (play) {
							playVideo();
						} else {
							Toast.makeText(getApplicationContext(), "无法加载视频!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 从后台取自己的照片墙
	 */
	private void initWall() {
		new AsyncTask<Void, Void, Wall[]>() {
			@Override
			protected Wall[] doInBackground(Void... params) {
				// The key is "userguid", not "guid", so getNetString also appends the guid along
				// with memberdes.
				String s = Common.getNetString(App.getInstance(), "http://api.example/photo.aspx",
						new String[] {"action", "getall", "userguid", Common.getGuid(App.getInstance())});
				Logger.d("my wall = " + s);
				try {
					// An empty reply from a network error fails parsing and returns null. photo_id
					// and image_path are required; the other fields fall back to defaults through
					// opt*.
					JSONArray jsonArr = new JSONObject(s).getJSONArray("item");
					Wall[] ws = new Wall[jsonArr.length()];
					for (int i = 0; i < ws.length; i++) {
						JSONObject object = jsonArr.getJSONObject(i);
						Wall w = new Wall();
						w.id = object.getInt("photo_id");
						w.path = object.getString("image_path");
						w.image_path_thumbnail = object.optString("image_path_thumbnail");
						w.video_image_path = object.optString("video_image_path");
						w.good_num = object.optInt("good_num");
						w.bad_num = object.optInt("bad_num");
						w.report_num = object.optInt("report_num");
						w.check_type = object.optInt("check_type");
						w.check_state = object.optInt("check_state");
						w.is_main_photo = object.optString("is_main_photo");
						w.is_sys_check = object.optString("is_sys_check");
						w.is_enable_photo = object.optString("is_enable_photo");
						ws[i] = w;
					}
					return ws;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Wall[] result) {
				// A null result keeps the current wall.
				if (result != null) {
					walls = result;
					mAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	/**
	 * 拍照、相册或录视频
	 */
	private void showAddDialog() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.add_photo_video_dialog);
		dialog.show();
		// Every button dismisses first; cancel has no case and stops there.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.btn_take_photo_from_camera:
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to cameraFile, so TAKE_PHOTO reads that
					// file instead of the result intent.
					camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(camera, TAKE_PHOTO);
					break;
				case R.id.btn_take_photo_from_photo:
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
					break;
				case R.id.btn_take_vedio:
					startActivityForResult(new Intent(v.getContext(), FFmpegRecorderActivity.class), RECORD_VIDEO);
					break;
				}
			}
		};
		dialog.findViewById(R.id.btn_take_photo_from_camera).setOnClickListener(l);
		dialog.findViewById(R.id.btn_take_photo_from_photo).setOnClickListener(l);
		dialog.findViewById(R.id.btn_take_vedio).setOnClickListener(l);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(l);
	}

	private void toCrop(String path) {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.putExtra("path", path);
		startActivityForResult(intent, CROP_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 取消(没录完的视频也是)时什么都不做
		if (resultCode != RESULT_OK) {
			return;
		}
		// Cancelled results have already returned, so each case handles only a completed step.
		switch (requestCode) {
		case TAKE_PHOTO:
			toCrop(cameraFile.getPath());
			break;
		case PICK_PHOTO:
			// Resolves the picked URI to a file path through the DATA column; a null or empty
			// cursor ends the flow without cropping.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					toCrop(cursor.getString(0));
				}
				cursor.close();
			}
			break;
		case CROP_PHOTO:
			// The crop activity returns the cropped file's path under extra "crop".
			uploadPhoto(BitmapFactory.decodeFile(data.getStringExtra("crop")));
			break;
		case RECORD_VIDEO:
			// A finished recording only reloads the wall from the backend.
			initWall();
			break;
		case SHOW_WALL:
			// Rebuilds walls from the viewer's returned array, casting each Parcelable back to
			// Wall.
			Parcelable[] ws = data.getParcelableArrayExtra("wall");
			walls = new Wall[ws.length];
			for (int i = 0; i < ws.length; i++) {
				walls[i] = (Wall) ws[i];
			}
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 裁好的照片传到后台，等待审核；本机按后台的文件名存在照片墙的缓存里
	 */
	private void uploadPhoto(final Bitmap bitmap) {
		showProgressDialog("上传中...", false);
		new Thread() {
			public void run() {
				File dir = Common.getAppCache(getApplicationContext(), "wall");
				// Saved as a timestamped PNG in the internal "wall" cache; after a successful
				// upload it is renamed to the last segment of the server's image_path.
				File photo = new File(dir, System.currentTimeMillis() + ".png");
				try {
					OutputStream out = new FileOutputStream(photo);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("memberdes", App.getInstance().getDesString());
				String result = HttpAPIRequester.uploadFile(UrlConstantAPI.SAVE_PHOTO_URL, photo, map);
				Logger.d("save photo = " + result);
				Wall w = null;
				// Default message for a null reply; a parsed msg replaces it even when success is
				// false.
				String msg = "上传失败！";
				try {
					if (result != null) {
						JSONObject json = new JSONObject(result);
						msg = json.getString("msg");
						if (json.getBoolean("success")) {
							w = new Wall();
							w.id = json.getInt("photo_id");
							// The thumbnail is the full image path, and check_type 1 makes
							// WallAdapter draw a photo, because only 2 marks a video.
							w.path = w.image_path_thumbnail = json.getString("image_path");
							w.check_type = 1;
							w.is_main_photo = w.is_sys_check = w.is_enable_photo = "false";
							photo.renameTo(new File(dir, w.path.substring(w.path.lastIndexOf("/") + 1)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final Wall added = w;
				final String message = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						if (added != null) {
							// The new photo goes first: a copy one longer, with the old walls
							// moved up by one.
							Wall[] ws = new Wall[walls.length + 1];
							ws[0] = added;
							System.arraycopy(walls, 0, ws, 1, walls.length);
							walls = ws;
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	class WallAdapter extends BaseAdapter {

		/**
		 * 照片墙在滚动的资料里全部展开，一行四张
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Ceiling division by four, counting the add cell: 5 walls give 6 cells and (6 + 3) /
			// 4 = 2 rows.
			int rows = (getCount() + 3) / 4;
			// rows + 1 margins cover above, between and below the rows: 2 rows of 245 px with a 20
			// px margin give 2 * 245 + 3 * 20 = 550 px.
			grid.getLayoutParams().height = rows * pictureSize + (rows + 1)
					* getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
			grid.requestLayout();
		}

		@Override
		public int getCount() {
			// One extra cell for the add button after the last wall.
			return walls.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < walls.length ? walls[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.person_setting_picture_list_item, null);
				// Square cells are sized once at inflation; recycled views keep that size.
				convertView.setLayoutParams(new AbsListView.LayoutParams(pictureSize, pictureSize));
			}
			WebImageViewPS img = (WebImageViewPS) convertView.findViewById(R.id.vedio_img);
			View videoIcon = convertView.findViewById(R.id.iv_vedio_img_icon);
			// Reset on every bind, because a recycled cell may have shown a video.
			videoIcon.setVisibility(View.GONE);
			if (position == walls.length) {
				// The add cell loads an empty URL, so the add drawable is shown.
				img.load("", R.drawable.add);
			} else if (walls[position].check_type == 2) {
				img.load(walls[position].video_image_path, R.drawable.vedio_show_img);
				videoIcon.setVisibility(View.VISIBLE);
			} else {
				img.load(walls[position].image_path_thumbnail);
			}
			return convertView;
		}
	}

	/**
	 * 照片墙上的一张照片或一段视频(check_type 2)，界面之间以extra "walls"传递
	 */
	public static class Wall implements Parcelable {
		public int id;
		public String path;
		public String image_path_thumbnail;
		public String video_image_path;
		public int good_num;
		public int bad_num;
		public int report_num;
		/**
		 * 2 marks a video; WallAdapter then shows video_image_path with the video icon.
		 */
		public int check_type;
		/** 审核状态：0审核中，1通过 */
		public int check_state;
		/** "true"：当前头像 */
		public String is_main_photo;
		/** "true"：只经过系统审核，可申请为头像 */
		public String is_sys_check;
		/** "true"：可以做为头像 */
		public String is_enable_photo;

		/**
		 * Must read fields in exactly the order writeToParcel writes them; adding a field means
		 * changing both methods.
		 */
		public static final Parcelable.Creator<Wall> CREATOR = new Parcelable.Creator<Wall>() {
			@Override
			public Wall createFromParcel(Parcel in) {
				Wall w = new Wall();
				w.id = in.readInt();
				w.path = in.readString();
				w.image_path_thumbnail = in.readString();
				w.video_image_path = in.readString();
				w.good_num = in.readInt();
				w.bad_num = in.readInt();
				w.report_num = in.readInt();
				w.check_type = in.readInt();
				w.check_state = in.readInt();
				w.is_main_photo = in.readString();
				w.is_sys_check = in.readString();
				w.is_enable_photo = in.readString();
				return w;
			}

			@Override
			public Wall[] newArray(int size) {
				return new Wall[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			// Parcel's writeString and readString carry null strings through unchanged.
			dest.writeString(path);
			dest.writeString(image_path_thumbnail);
			dest.writeString(video_image_path);
			dest.writeInt(good_num);
			dest.writeInt(bad_num);
			dest.writeInt(report_num);
			dest.writeInt(check_type);
			dest.writeInt(check_state);
			dest.writeString(is_main_photo);
			dest.writeString(is_sys_check);
			dest.writeString(is_enable_photo);
		}
	}
}
