/*
 * Shows a user's photo wall as square pages in a ViewPager, starting at the index passed in the
 * intent, and lets the user delete a photo, make an approved photo the head image, or apply for it
 * to become the head image. The walls array and currentPage are shared by the click handlers, the
 * adapter and updateUI. Every change to either is followed by updateUI, and when the array is
 * rebuilt a fresh Adapter is set. Network work runs on worker threads, through App.addNetPoll, or
 * through HttpAPIRequester, whose reply arrives in mhandler. The result flag records any change,
 * so that leaving the screen returns the edited array to the caller.
 */
package com.ralvatix.score.zone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.PictureWallTool;
import com.ralvatix.component.WebImageView;
import com.ralvatix.component.WebImageViewPS;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.hx.chat.ImageCache;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.score.zone.PersonSettingActivity.Wall;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPicutreWallActivity extends TopBackActivity {
	private static final String TAG = "ShowPicutreWallActivity";
	private ViewPager wallPager;
	private PersonSettingActivity.Wall[] walls;
	/**
	 * Index into walls of the page on screen. Handlers read walls[currentPage], so it must stay
	 * below walls.length after every edit.
	 */
	private int currentPage;
	private TextView pageLabel;
	private PictureWallTool wallTool;
	/**
	 * Set once a photo is deleted or made the head image. toResult only puts the array into the
	 * result while this is true.
	 */
	private boolean result;
	TextView tv_praise_down;
	TextView tv_praise_up;
	TextView tv_show_msg;
	TextView tv_set_head;
	TextView tv_goto_set_head;
	private ProgressDialog waitDialog;

	/**
	 * Receives replies from HttpAPIRequester. Only what 200 is handled, and only when the URL
	 * stored in the message data is the sethead one used by excuteGotoSetHead.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				Log.i(TAG, msg.obj.toString());
				String url = msg.getData().getString("url");
				String dataString = msg.obj.toString();
				// The URL in the message data tells which request answered, so it must match the
				// string passed in excuteGotoSetHead exactly.
				if (url.equals("http://api.example/photo.aspx?action=sethead")) {
					String success = JsonHelper.getString(dataString, "success");
					// A success value of true or false each shows a toast and finishes the screen.
					// Any other value leaves the screen open.
					if (success.equalsIgnoreCase("true") || success == "true") {
						Toast.makeText(ShowPicutreWallActivity.this, "添加成功",
								Toast.LENGTH_SHORT).show();
						ShowPicutreWallActivity.this.finish();
					} else if (success.equalsIgnoreCase("false")
							|| success == "false") {
						Toast.makeText(ShowPicutreWallActivity.this, "提交成功!",
								Toast.LENGTH_SHORT).show();
						ShowPicutreWallActivity.this.finish();
					}
					// The progress dialog is hidden whenever the sethead URL matched, whatever
					// success held.
					hideProgressDialog();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_wall);
		initTop("照片墙");
		findViewById(R.id.show_big_wall_del).setOnClickListener(clickListener);
		findViewById(R.id.tv_set_head).setOnClickListener(clickListener);
		// The intent must carry a walls extra; without it ws is null and ws.length throws. The
		// elements are cast to Wall one at a time rather than casting the whole Parcelable array.
		Parcelable[] ws = getIntent().getParcelableArrayExtra("walls");
		walls = new PersonSettingActivity.Wall[ws.length];
		for (int i = 0; i < ws.length; i++) {
			walls[i] = (Wall) ws[i];
		}
		wallPager = (ViewPager) findViewById(R.id.wall_pager);
		tv_praise_down = (TextView) findViewById(R.id.tv_praise_down);
		tv_praise_up = (TextView) findViewById(R.id.tv_praise_up);
		tv_set_head = (TextView) findViewById(R.id.tv_set_head);
		tv_goto_set_head = (TextView) findViewById(R.id.tv_goto_set_head);
		// This button uses the activity itself as its listener (see onClick below), while the two
		// buttons above use clickListener.
		tv_goto_set_head.setOnClickListener(this);
		tv_show_msg = (TextView) findViewById(R.id.tv_show_msg);
		ViewGroup.LayoutParams params = wallPager.getLayoutParams();
		// Setting the pager height to the screen width makes each page square: a 1080-pixel-wide
		// screen gives a pager 1080 pixels tall.
		params.height = getResources().getDisplayMetrics().widthPixels;
		wallPager.setLayoutParams(params);
		pageLabel = (TextView) findViewById(R.id.show_big_wall_index);
		Adapter adapter = new Adapter();
		wallPager.setAdapter(adapter);
		// The adapter is set before setCurrentItem so that the start index exists, with 0 as the
		// default. The page listener is attached only afterwards, so updateUI is called by hand
		// for the first page.
		currentPage = getIntent().getIntExtra("index", 0);
		wallPager.setCurrentItem(currentPage);
		wallTool = new PictureWallTool();
		updateUI();
		wallPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				currentPage = arg0;
				updateUI();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private View.OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The photo id is fixed when the button is tapped, so the dialogs act on the page
			// shown at that moment. An id of 0 stops both actions with a toast.
			final int id = walls[currentPage].id;
			final Dialog dialog;
			switch (v.getId()) {
			case R.id.show_big_wall_del:
				App.getInstance().saveUIString("83_4");
				if (id == 0) {
					Toast.makeText(getApplicationContext(), "照片未通过审核，无法删除!",
							Toast.LENGTH_LONG).show();
					break;
				}

				int authed = 0;
				if (authed != 1) {
					dialog = new Dialog(v.getContext(), R.style.Dialog);
					dialog.setContentView(R.layout.dialog_sure_cancel);
					dialog.show();
					((TextView) dialog.findViewById(R.id.dialog_message))
							.setText("你确定要删除图片吗？");
					dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
							new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					TextView delSure = (TextView) dialog
							.findViewById(R.id.dialog_sure);
					delSure.setText("删除");
					delSure.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// doDelete runs only from this confirm button; cancel just closes the
							// dialog.
							doDelete(id);
						}
					});
					break;
				}
				new AlertDialog.Builder(ShowPicutreWallActivity.this)
						.setTitle(R.string.hint)
						.setMessage("删除所有认证图片，您的粉丝有可能找不到您了，会降低您的潜在点钟率噢")
						.setNegativeButton("确认删除",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										doDelete(id);
									}
								})
						.setPositiveButton("我要隐身",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										App.getInstance()
												.addNetPoll(
														"http://api.example/member.aspx",
														new String[] {
																"action",
																"setcurrentstate",
																"state",
																"1" });
										Toast.makeText(
												getApplicationContext(),
												"谁都看不到我啦！", Toast.LENGTH_LONG)
												.show();
										App.getInstance().getUserInfo()
												.setState(1);
									}
								}).setNeutralButton("放弃删除", null).create()
						.show();
				break;
			case R.id.tv_set_head:
				App.getInstance().saveUIString("83_3");
				if (id == 0) {
					Toast.makeText(getApplicationContext(), "照片未通过审核，无法设置!",
							Toast.LENGTH_LONG).show();
					break;
				}

				final Dialog headDialog = new Dialog(v.getContext(),
						R.style.Dialog);
				headDialog.setContentView(R.layout.dialog_sure_cancel);
				headDialog.show();
				((TextView) headDialog.findViewById(R.id.dialog_message))
						.setText("你确定要将这张设置成你的头像吗？");
				headDialog.findViewById(R.id.dialog_cancel).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								headDialog.dismiss();
							}
						});
				TextView sure = (TextView) headDialog
						.findViewById(R.id.dialog_sure);
				sure.setText("设置");
				sure.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The ProgressDialog is created on the first tap and reused by later ones.
						if (null == waitDialog) {
							waitDialog = new ProgressDialog(v.getContext());
							waitDialog.setMessage("设置中...");
						}
						headDialog.dismiss();
						waitDialog.show();
						// The sethead request, the bitmap lookup and the file write run off the UI
						// thread. UI changes go back through runOnUiThread.
						new Thread() {
							public void run() {
								String setString = Common
										.getNetString(
												App.getInstance(),
												"http://api.example/photo.aspx",
												new String[] {
														"action",
														"sethead",
														"photoid",
														String.valueOf(id) });

								Bitmap newHeadBmp;
								boolean success = false;
								String message = null;
								Logger.d("set head = " + setString);
								// If parsing fails before success is read, success stays false and
								// the failure branch runs. If only msg is missing, success may
								// already be true while msg is null.
								try {
									JSONObject json = new JSONObject(setString);
									success = json.getBoolean("success");
									message = json.getString("msg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								final String msg = message;
								if (success) {
									// The head file sits in the head cache dir under the name from
									// Common.getGuid. An older file there is removed before the
									// new one is written.
									File head = new File(Common.getCacheDir(
											App.getInstance(), "head"), Common
											.getGuid(App.getInstance()));
									// walls[currentPage] is read on the worker thread, so it
									// refers to the page shown when the thread reaches this line.
									String path = walls[currentPage].path;
									if (head.exists()) {
										head.delete();
									}
									// The file name is the text after the last slash: a path
									// ending in /p/abc.jpg gives abc.jpg, and a path with no slash
									// gives the whole path.
									String name = path.substring(path.lastIndexOf("/") + 1);
									// Looks for the bitmap in this order: cached thumbnail ("name"
									// + "thum"), then the cached full image, then the file in the
									// "wall" cache dir, then the image loader (its cache, else the
									// server). If none is found, no local head image is written.
									newHeadBmp = ImageCache.getInstance().get(
											name + "thum");
									if (newHeadBmp == null) {
										newHeadBmp = ImageCache.getInstance()
												.get(name);
										if (newHeadBmp == null) {
											File dir = Common
													.getAppCache(
															ShowPicutreWallActivity.this,
															"wall");
											File wallPic = new File(dir, name);
											if (wallPic.exists()) {
												newHeadBmp = BitmapFactory
														.decodeFile(wallPic
																.getAbsolutePath());
											}
										}
									}
									if (newHeadBmp == null) {
										newHeadBmp = ImageLoader.getInstance().loadImageSync(path);
									}
									if (newHeadBmp != null) {
										FileOutputStream out = null;
										try {
											out = new FileOutputStream(head);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										Matrix m = new Matrix();
										int width = newHeadBmp.getWidth();
										// Scales to a width of 180 pixels while keeping the aspect
										// ratio. For example, a 720x960 bitmap gets a scale of
										// 0.25 and becomes 180x240.
										float scale = 180f / width;
										m.postScale(scale, scale);
										Bitmap bmp = Bitmap.createBitmap(
												newHeadBmp, 0, 0, width,
												newHeadBmp.getHeight(), m, false);
										if (!bmp.isRecycled()) {
											// If the file could not be opened, nothing is written
											// to disk, but the scaled bitmap is still set as the
											// head image in App.
											if (out != null) {
												bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
											}
											App.getInstance().setMyHeadImage(bmp);
										}
									}
									if (!result) {
										result = true;
									}
									runOnUiThread(new Runnable() {
										public void run() {
											if (null != waitDialog
													&& waitDialog.isShowing()) {
												waitDialog.dismiss();
											}
											// The new head photo, now the only one marked as head, is
											// moved to index 0, and the page it came from gets the
											// old first entry. The adapter
											// is then replaced, because the pager does not notice
											// a reorder of the array on its own.
											for (Wall w : walls) {
												w.is_main_photo = "false";
											}
											Wall temp = walls[0];
											walls[0] = walls[currentPage];
											walls[0].is_main_photo = "true";
											walls[currentPage] = temp;
											currentPage = 0;
											updateUI();
											wallPager.setAdapter(new Adapter());
											MyToast.showToast(
													getApplicationContext(),
													msg, Toast.LENGTH_LONG);
										}
									});
								} else {
									// On failure only the dialog and the server message are shown;
									// walls and currentPage are left unchanged.
									runOnUiThread(new Runnable() {
										public void run() {
											if (null != waitDialog
													&& waitDialog.isShowing()) {
												waitDialog.dismiss();
											}
											MyToast.showToast(
													getApplicationContext(),
													msg, Toast.LENGTH_LONG);
										}
									});
								}
							};
						}.start();
					}
				});
				break;
			default:
				break;
			}

		}

		/**
		 * 执行删除操作
		 * 
		 * @param id
		 */
		private void doDelete(final int id) {
			// Queues the delete request, removes the cached wall file, and updates the local list
			// straight away without waiting for the server's answer.
			App.getInstance()
					.addNetPoll(
							"http://api.example/photo.aspx",
							new String[] { "action",
									"del",
									"photoid",
									String.valueOf(id) });
			String name = walls[currentPage].path.substring(walls[currentPage].path.lastIndexOf("/") + 1);
			new File(Common.getAppCache(App.getInstance(), "wall"), name).delete();
			// When the last photo is deleted, an empty array is returned as the result and the
			// screen closes.
			if (walls.length == 1) {
				Intent data = new Intent();
				data.putExtra("wall", new Wall[0]);
				setResult(RESULT_OK, data);
				finish();
				Toast.makeText(getApplicationContext(), "已经没有图片了，请先上传吧!",
						Toast.LENGTH_LONG).show();
			} else {
				// Copies every entry except currentPage. With 4 photos and currentPage 1, ws gets
				// walls[0], walls[2] and walls[3].
				int size = walls.length - 1;
				Wall[] ws = new Wall[size];
				for (int i = 0; i < size; i++) {
					if (i < currentPage) {
						ws[i] = walls[i];
					} else if (i >= currentPage) {
						ws[i] = walls[i + 1];
					}
				}
				if (!result) {
					result = true;
				}
				walls = ws;
				// Stepping back one page keeps currentPage in range for the shorter array. From
				// page 0 it stays at 0, which now shows the photo that came next.
				if (currentPage > 0) {
					currentPage--;
				}
				// A new adapter makes the pager rebuild its pages from the shorter array.
				// setCurrentItem has to follow it, because setting an adapter does not restore the
				// page.
				wallPager.setAdapter(new Adapter());
				wallPager.setCurrentItem(currentPage);
				updateUI();
			}

		}
	};

	/**
	 * 更新ui控件显示
	 */
	private void updateUI() {
		// The label is 1-based, so currentPage 2 of 5 shows 3/5.
		pageLabel.setText((currentPage + 1) + "/" + walls.length);
		tv_praise_down.setText("" + walls[currentPage].bad_num);
		tv_praise_up.setText("" + walls[currentPage].good_num);
		// Checks in order: is it the current head photo, then check_state 0, then 1, then any
		// other value. Only check_state 1 can show either head button. The string fields must not
		// be null, because equalsIgnoreCase is called on them.
		if (walls[currentPage].is_main_photo == "true"
				|| walls[currentPage].is_main_photo
						.equalsIgnoreCase("true")) {
			tv_set_head.setVisibility(View.GONE);
			tv_goto_set_head.setVisibility(View.GONE);
			tv_show_msg.setVisibility(View.VISIBLE);
			tv_show_msg.setText("此照片为您的当前头像");

		} else {
			if (walls[currentPage].check_state == 0) {// 审核中
				tv_set_head.setVisibility(View.GONE);
				tv_goto_set_head.setVisibility(View.GONE);
				tv_show_msg.setVisibility(View.VISIBLE);
				tv_show_msg.setText("审核状态：正在等待审核中...");
			} else if (walls[currentPage].check_state == 1) {// 审核通过
				// An approved photo with is_sys_check true shows only the apply button and hides
				// the message. The method returns early so the checks below do not override that.
				if(walls[currentPage].is_sys_check == "true"||walls[currentPage].is_sys_check.equalsIgnoreCase("true")){
					tv_set_head.setVisibility(View.GONE);
					tv_goto_set_head.setVisibility(View.VISIBLE);
					tv_show_msg.setVisibility(View.GONE);
					return;
				}
				// Otherwise is_enable_photo decides whether the direct set-head button is shown.
				if (walls[currentPage].is_enable_photo == "true"
						|| walls[currentPage].is_enable_photo
								.equalsIgnoreCase("true")) { // 可以做为头像
					tv_set_head.setVisibility(View.VISIBLE);
					tv_goto_set_head.setVisibility(View.GONE);
					tv_show_msg.setVisibility(View.VISIBLE);
					tv_show_msg.setText("审核结果：可做为头像");
				} else {// 可以显示，但不能做为头像
					tv_set_head.setVisibility(View.GONE);
					tv_goto_set_head.setVisibility(View.GONE);
					tv_show_msg.setVisibility(View.VISIBLE);
					tv_show_msg.setText("审核结果：可以显示，但不能做为头像");
				}
			} else {
				tv_set_head.setVisibility(View.GONE);
				tv_goto_set_head.setVisibility(View.GONE);
				tv_show_msg.setVisibility(View.VISIBLE);
				tv_show_msg.setText("审核结果：正在等待审核中...");
			}
		}
	}

	/**
	 * Builds each page from walls[position]. check_type 2 gives a video page, and any other value
	 * gives a stretched image view.
	 */
	class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			return walls == null ? 0 : walls.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is the view itself, which is why instantiateItem returns the
			// view it added.
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View item;
			if (walls[position].check_type == 2) {//视频
				// The video page shows a preview image and a play icon. Tapping the page hides
				// both and plays the video in its VideoView via playVedio.
				View view = item = LayoutInflater.from(ShowPicutreWallActivity.this).inflate(R.layout.video_player, null);
				final VideoView vv_play = (VideoView) view.findViewById(R.id.vv_play);
				final WebImageViewPS vedio_img = (WebImageViewPS)view.findViewById(R.id.vedio_img);
				final ImageView iv_vedio_img_icon = (ImageView) view.findViewById(R.id.iv_vedio_img_icon);
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						LogUtil.i("walls[position].path:", walls[position].path);
						vv_play.setVisibility(View.VISIBLE);
						iv_vedio_img_icon.setVisibility(View.INVISIBLE);
						vedio_img.setVisibility(View.INVISIBLE);
						ShowPicutreWallActivity.this.playVedio(walls[position].path, vv_play,iv_vedio_img_icon,vedio_img);
					}
				});
				String video_image_path = walls[position].video_image_path;
				// A null preview path is replaced before load; vedio_show_img is passed as the
				// second argument.
				if(video_image_path == null){
					video_image_path = "";
				}
				vedio_img.load(video_image_path, R.drawable.vedio_show_img);
				container.addView(item);
				return item;
			} else {
				// Image pages are created in code and use FIT_XY to fill the square pager.
				final WebImageView img = new WebImageView(container.getContext());
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.load(walls[position].path);
				container.addView(img);
				return img;
			}
			
		}

	}

	/**
	 * Handles clicks for views that use the activity as their listener. Each click goes to
	 * TopBackActivity first, and only tv_goto_set_head is acted on here.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_goto_set_head:
			gotoSetHead();
			break;
		default:
			break;
		}
	}
	
	
	private void gotoSetHead() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_cancel);
		dialog.show();
		// The index is captured when the dialog opens, so confirming applies to that photo even
		// after a swipe.
		final int index=currentPage;
		((TextView) dialog.findViewById(R.id.dialog_message))
				.setText("你确定要申请为头像吗？");
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});
		TextView delSure = (TextView) dialog.findViewById(R.id.dialog_sure);
		delSure.setText("确定");
		delSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				excuteGotoSetHead(index);
			}
		});
	}

	/**
	 * 申请将照片设为头像
	 * 
	 * @param index
	 */
	private void excuteGotoSetHead(int index) {
		// Sends the member string and the photo id. The reply goes to mhandler, which matches it
		// by this URL and hides the progress dialog shown here.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("memberdes", App.getInstance().getDesString());
		params.put("photoid", "" + walls[index].id);
		HttpAPIRequester.executeGet(params,
				"http://api.example/photo.aspx?action=sethead", mhandler);
		showProgressDialog("执行中……", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// toResult must run before super.onBackPressed finishes the activity, so that the result
		// is set in time.
		toResult();
		super.onBackPressed();
	}

	@Override
	protected void onTopBack() {
		// The top back button gets the same result handling as the system back key.
		toResult();
	}

	/**
	 * 回退操作
	 */
	private void toResult() {
		// Without a change no result is set, so the caller does not receive the array.
		if (result) {
			Intent data = new Intent();
			data.putExtra("wall", walls);
			setResult(RESULT_OK, data);
		}
	}
	/**
	 * 播放视频，本地没有时先下载
	 * @param _videoUrl
	 * @param vedioView
	 * @param iv_vedio_img_icon
	 * @param vedio_img
	 */
	private void playVedio(String _videoUrl, final View vedioView,
			final View iv_vedio_img_icon, final View vedio_img) {
		App.getInstance().saveUIString("22,2,");
		// Common.getVideoPath turns the stored path into a local file path. An empty result means
		// there is no video, and only a toast is shown.
		String videoUrl = Common.getVideoPath(this, _videoUrl);
		if (videoUrl.length() > 0) {
			Common.getVideoPath(this);
			 final File videoFile = new File(videoUrl);
			final VideoView vv_play = (VideoView) vedioView;
			// When playback ends, the preview and play icon come back and the VideoView is hidden
			// again, reversing what the page's click handler did.
			vv_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					iv_vedio_img_icon.setVisibility(View.VISIBLE);
					vedio_img.setVisibility(View.VISIBLE);
					vedioView.setVisibility(View.INVISIBLE);
				}
			});
			// A missing local file is downloaded by object id on a worker thread and written to
			// that path before playback starts on the UI thread.
			if(!videoFile.exists()){
				final String videoUrl2 = _videoUrl;
				final File vFile = videoFile;
				showProgressDialog("视频加载中……", true);
				new Thread(){
					public void run() {
						byte[] buf = null;
						try {
							AVFile videofile = AVFile.withObjectId(videoUrl2);
							buf = videofile.getData();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (AVException e) {
							e.printStackTrace();
						}
						OutputStream out = null;
						try {
							// If the download fails, buf stays null and no file is written, but
							// the UI step below still runs.
							if (buf != null) {
								out = new FileOutputStream(vFile);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						try {
							if (out != null) {
								out.write(buf);
								out.flush();
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								vv_play.setVideoURI(Uri.fromFile(vFile));
								vv_play.start();
							}
							
						});
					};
				}.start();
			}else{
				vv_play.setVideoURI(Uri.fromFile(videoFile));
				vv_play.start();
			}

		} else {
			Toast toastError = Toast.makeText(this, "你还没有录制视频!", Toast.LENGTH_LONG);
			toastError.show();
		}
	}
	
}
