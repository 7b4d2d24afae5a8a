/*
 * Shows a full-width pager over the shared UserInfoActivity.walls array, starting at the page
 * passed in the intent, with the up and down counts of the entry on screen. Entries with
 * check_type 2 show a thumbnail. A tap on one plays a cached local file, or first fetches the
 * video on a background thread, writes it to that file and then plays it on the UI thread. The up,
 * down and report buttons each open a confirm dialog, then doComment sends a request with code 1,
 * 2 or 3, and mhandler raises the matching count in walls and refreshes the labels. currentPage is
 * the shared state: it is set from the intent, changed by swipes, and read by updateUI, doComment
 * and mhandler. A static helper also POSTs a file's raw bytes and returns the reply as text.
 */
package com.ralvatix.hx.chat;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.component.WebImageView;
import com.ralvatix.component.WebImageViewPS;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.score.zone.PersonSettingActivity;
import com.ralvatix.util.AppTools;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.ralvatix.view.PagePointView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UserInfoWallActivity extends TopBackActivity {
	private static final String TAG = "UserInfoWallActivity";
	private static final int DOWNLOAD_VIDEO = 4112;
	/**
	 * Taken from the "guid" extra in iniData.
	 */
	String guid;

	TextView tv_praise_down;
	TextView tv_praise_up;
	LinearLayout ll_praise_down;
	LinearLayout ll_praise_up;
	LinearLayout ll_user_report;

	private ViewPager pager;
	private Adapter mAdapter;
	private PagePointView pointPage;
	/**
	 * Index into UserInfoActivity.walls of the page now shown; every count update and comment
	 * request is tied to this entry.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_wall_show);
		findView();
		iniData();
	}

	/**
	 * Must run before iniData, because updateUI writes into the text views found here; the three
	 * layouts send their clicks to this activity's onClick.
	 */
	private void findView() {
		tv_praise_down = (TextView) findViewById(R.id.tv_praise_down);
		tv_praise_up = (TextView) findViewById(R.id.tv_praise_up);

		ll_praise_down = (LinearLayout) findViewById(R.id.ll_praise_down);
		ll_praise_down.setOnClickListener(this);
		ll_praise_up = (LinearLayout) findViewById(R.id.ll_praise_up);
		ll_praise_up.setOnClickListener(this);
		ll_user_report = (LinearLayout) findViewById(R.id.ll_user_report);
		ll_user_report.setOnClickListener(this);
	}

	private void iniData() {
		Intent intent = getIntent();
		// The "index" extra must be a decimal string such as "3", which opens page 3; a missing or
		// non-numeric value makes parseInt throw.
		currentPage = Integer.parseInt(intent.getStringExtra("index"));
		intent.getParcelableArrayExtra("walls");
		guid = intent.getStringExtra("guid");
		updateUI();
		initTop("照片墙");

		initWall();
	}

	private void updateUI() {
		// The "" concatenation turns the count into text; TextView.setText(int) would treat a bare
		// int as a resource id.
		tv_praise_down.setText("" + UserInfoActivity.walls[currentPage].bad_num);
		tv_praise_up.setText("" + UserInfoActivity.walls[currentPage].good_num);
	}

	private void initWall() {
		pager = (ViewPager) findViewById(R.id.user_show_wall);
		pointPage = (PagePointView) findViewById(R.id.user_show_wall_point);
		View pagerParent = (View) findViewById(R.id.pager_parent);
		ViewGroup.LayoutParams params = pagerParent.getLayoutParams();
		// The pager container is made as tall as the screen is wide, so the pager is square, e.g.
		// 1080 px high on a 1080 px wide screen.
		params.height = getResources().getDisplayMetrics().widthPixels;
		pagerParent.setLayoutParams(params);
		// One dot per wall entry, or none when the array is null, matching Adapter.getCount.
		pointPage.drawPagePoint(null == UserInfoActivity.walls ? 0 : UserInfoActivity.walls.length,
				R.drawable.hand_point1, R.drawable.hand_point2);
		mAdapter = new Adapter();
		pager.setAdapter(mAdapter);
		// On a swipe this keeps the dots, currentPage and the count labels in step with the
		// visible page.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				pointPage.updateCurrentPoint(arg0);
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
		// The adapter is set first, so the start index refers to an existing page; the dot for
		// that page is marked directly.
		pager.setCurrentItem(currentPage);
		pointPage.updateCurrentPoint(currentPage);
	}

	/**
	 * One page per wall entry; each page's key is its own view, which is why isViewFromObject
	 * compares the two.
	 */
	class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			return null == UserInfoActivity.walls ? 0 : UserInfoActivity.walls.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added and returned for this position.
			container.removeView((View) object);
		}

		/**
		 * Video entries inflate a player layout whose whole page starts playback on tap; other
		 * entries use a WebImageView stretched with FIT_XY to the square pager.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view1 = null;
			// check_type 2 marks a video entry
			if (UserInfoActivity.walls[position].check_type == 2) {
				view1 = LayoutInflater.from(UserInfoWallActivity.this).inflate(R.layout.video_player, null);
				final VideoView vv_play = (VideoView) view1.findViewById(R.id.vv_play);
				final WebImageViewPS vedio_img = (WebImageViewPS) view1.findViewById(R.id.vedio_img);
				final ImageView iv_vedio_img_icon = (ImageView) view1.findViewById(R.id.iv_vedio_img_icon);
				view1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						LogUtil.i("walls[position].path:", UserInfoActivity.walls[position].path);
						vv_play.setVisibility(View.VISIBLE);
						iv_vedio_img_icon.setVisibility(View.INVISIBLE);
						vedio_img.setVisibility(View.INVISIBLE);
						playVedio(UserInfoActivity.walls[position], vv_play, iv_vedio_img_icon, vedio_img);
					}
				});

				String video_image_path = UserInfoActivity.walls[position].video_image_path;
				// A null thumbnail path is replaced before load so the call always gets a String.
				if (null == video_image_path)
					video_image_path = "";
				vedio_img.load(video_image_path, R.drawable.vedio_show_img);
				container.addView(view1);
			} else {
				WebImageView img = new WebImageView(container.getContext());
				img.setScaleType(ImageView.ScaleType.FIT_XY);

				img.load(UserInfoActivity.walls[position].path);
				container.addView(img);
				view1 = img;
			}
			return view1;
		}

	}

	/**
	 * Common.getVideoPath maps the entry's path to a local file path; an empty result does
	 * nothing. An existing file plays at once. Otherwise the path is used as an AVFile object id,
	 * its bytes are fetched off the UI thread, saved to that file, and then played on the UI
	 * thread.
	 */
	private void playVedio(final PersonSettingActivity.Wall wall, final VideoView vv_play, final View iv_vedio_img_icon,
			final View vedio_img) {
		App.getInstance().saveUIString("22,2,");
		final String _videoUrl = wall.path;
		int id = wall.id;
		String videoUrl = Common.getVideoPath(this, _videoUrl);// 视频
		if (videoUrl.length() > 0) {
			Common.getVideoPath(this);
			final File videoFile = new File(videoUrl);

			vv_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					vv_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							iv_vedio_img_icon.setVisibility(View.VISIBLE);
							vedio_img.setVisibility(View.VISIBLE);
							vv_play.setVisibility(View.INVISIBLE);
						}
					});

				}
			});

			// The tap handler has already swapped the thumbnail for the player, so without a
			// network it swaps them back before returning.
			if (!videoFile.exists()) {
				if (!AppTools.netWorkAvailable(this)) {
					Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
					iv_vedio_img_icon.setVisibility(View.VISIBLE);
					vedio_img.setVisibility(View.VISIBLE);
					vv_play.setVisibility(View.INVISIBLE);
					return;
				}
				final File vFile = videoFile;
				// The dialog stays up until the download thread posts either the failure runnable
				// or the play runnable.
				showProgressDialog("视频加载中……", true);

				new Thread() {
					@Override
					public void run() {
						AVFile fetchFile;
						byte[] buf = null;
						try {
							fetchFile = AVFile.withObjectId(_videoUrl);
							buf = fetchFile.getData();
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (AVException e1) {
							e1.printStackTrace();
						}

						// A fetch that failed for any reason leaves buf null, and the cache file may
						// not open. The dialog is then closed on the UI thread and nothing is written
						// or played.
						Runnable failed = new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								Toast.makeText(UserInfoWallActivity.this, "无法加载视频!", Toast.LENGTH_SHORT).show();
							}
						};
						if (null == buf) {
							runOnUiThread(failed);
							return;
						}
						OutputStream out = null;
						try {
							out = new FileOutputStream(vFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							runOnUiThread(failed);
							return;
						}

						try {
							out.write(buf);
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// VideoView and the dialog are changed here on the UI thread; playback
						// reads the file just written, not the byte buffer.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								vv_play.setVideoURI(Uri.fromFile(vFile));
								vv_play.start();
							}
						});

					}
				}.start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
					}
				}).start();
				vv_play.setVideoURI(Uri.fromFile(videoFile));
				vv_play.start();
			}
		}
	}

	/**
	 * android上传文件到服务器
	 * 
	 * @param actionUrl
	 *            请求的url
	 * @param upload
	 *            需要上传的文件
	 * @return 返回响应的内容
	 */
	public static String uploadFile(String actionUrl, File upload) {

		String result = null;
		try {
			URL url = new URL(actionUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			/* 设置DataOutputStream */
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			InputStream inStream = new FileInputStream(upload);
			// The file is copied to the request body in 2048-byte chunks, so the whole file is
			// never held in memory at once.
			byte[] upBytes = new byte[2048];
			int len;
			while ((len = inStream.read(upBytes)) != -1) {
				ds.write(upBytes, 0, len);
			}
			inStream.close();
			ds.flush();
			/* 取得Response内容 */
			InputStream is = con.getInputStream();
			// The response is read until the end of the stream, so the whole body is returned.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] rb = new byte[2048];
			int n;
			while ((n = is.read(rb)) != -1) {
				bos.write(rb, 0, n);
			}
			byte[] res = bos.toByteArray();
			is.close();
			// The reply bytes are decoded with the platform default charset; any exception along
			// the way leaves the result null.
			result = new String(res);
			ds.close();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		LogUtil.i("currentPage:", currentPage + "   ");
		// super.onClick runs first, then the view id picks one of three confirm dialogs; other ids
		// are ignored.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_user_report:
			doJuBao();
			break;
		case R.id.ll_praise_down:
			doCai();
			break;
		case R.id.ll_praise_up:
			doZan();
			break;
		default:
			break;
		}
	}

	/**
	 * Cancel only dismisses; confirm dismisses and sends code 2. doZan and doJuBao follow the same
	 * pattern with codes 1 and 3.
	 */
	private void doCai() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_cai);
		dialog.show();
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView delSure = (TextView) dialog.findViewById(R.id.dialog_sure);
		delSure.setText("确定");
		delSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doComment(2);
			}
		});
	}

	private void doZan() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_zan);
		dialog.show();
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView delSure = (TextView) dialog.findViewById(R.id.dialog_sure);
		delSure.setText("确定");
		delSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doComment(1);
			}
		});
	}

	private void doJuBao() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_cancel);
		dialog.show();
		((TextView) dialog.findViewById(R.id.dialog_message)).setText("你确定要举报此图片吗？");
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView delSure = (TextView) dialog.findViewById(R.id.dialog_sure);
		delSure.setText("确定");
		delSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doComment(3);
			}
		});
	}

	/**
	 * Remembers which kind of comment was sent, because mhandler gets only the reply and must know
	 * which count to raise.
	 */
	int commentIndex;

	/**
	 * The request carries the member string from App, the id of the current page's entry and the
	 * result code; mhandler receives the reply. The progress text is chosen by the same code, and
	 * the dialog is hidden in mhandler when the reply arrives.
	 */
	private void doComment(int result) {
		commentIndex = result;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("memberdes", App.getInstance().getDesString());
		params.put("photoid", "" + UserInfoActivity.walls[currentPage].id);
		params.put("result", "" + result);// 评论结果 1=赞；2=踩；3=举报

		String url = "https://api.example/photo.aspx?action=comment";
		HttpAPIRequester.executeGet(params, url, mhandler);

		String str = "";
		switch (result) {
		case 1:
			str = "赞……";
			break;
		case 2:
			str = "狂踩中……";
			break;
		case 3:
			str = "举报中……";
			break;
		}

		showProgressDialog(str, true);
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * change views; what 200 carries the body in obj and the request url in its data bundle.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				Log.i(TAG, msg.obj.toString());
				String url = msg.getData().getString("url");
				String dataString = msg.obj.toString();

				// Only the comment request is handled; its url identifies it among replies.
				if (url.equals("https://api.example/photo.aspx?action=comment")) {
					String success = JsonHelper.getString(dataString, "success");
					if (success.equals("true") || success == "true") {
						// On success the count picked by commentIndex goes up by one, e.g. code 1
						// with good_num 5 gives 6, which updateUI then shows.
						switch (commentIndex) {
						case 1:
							UserInfoActivity.walls[currentPage].good_num++;
							break;
						case 2:
							UserInfoActivity.walls[currentPage].bad_num++;
							break;
						case 3:
							// The report count has no label on this screen, so the server's msg is
							// shown as a toast instead.
							UserInfoActivity.walls[currentPage].report_num++;
							Toast.makeText(getApplicationContext(), JsonHelper.getString(dataString, "msg"),
									Toast.LENGTH_SHORT).show();
							break;
						}
						updateUI();
					} else {
						// On failure the server's msg text is shown and no count changes.
						Toast.makeText(getApplicationContext(), JsonHelper.getString(dataString, "msg"),
								Toast.LENGTH_SHORT).show();
					}
					hideProgressDialog();
				}

				break;

			default:
				break;
			}
		}

	};
}
