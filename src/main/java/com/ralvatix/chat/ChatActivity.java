/*
 * Runs one conversation screen: a scrolling message list, an input bar, a booking button in the
 * top bar, a short video of the other party and a strip of gift icons. onCreate works out who the
 * peer is in three steps: intent extras first, then the local head_image table, then a background
 * member lookup. It then borrows the conversation's message list from the main activity through
 * setChatScreen. The background threads in this class do not touch views; they post numbered codes
 * to handler, which runs on the main thread and redraws the list, shows toasts, rebuilds the top
 * button, prepares the video or shows the message banner. Older history is paged in from the
 * conversation's own SQLite table on pull-to-refresh. A layout listener watches for the soft
 * keyboard and swaps the top gift bar for a horizontal gift row.
 */
package com.ralvatix.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.GetFileCallback;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.CareJishi;
import com.ralvatix.data.ChatInfo;
import com.ralvatix.data.Gift;
import com.ralvatix.data.MessageType;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.dialog.SendGiftAndCareDialog;
import com.ralvatix.view.LoadListView;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	/**
	 * Intent extra keys read in onCreate; EXTRA_CHAT_TO is also passed on to GiftShopActivity when
	 * the shop icon is tapped.
	 */
	public static final String EXTRA_CHAT_NAME = "chat_name";
	public static final String EXTRA_CHAT_TO = "chat_to";
	public static final String EXTRA_CHAT_INFO = "chat_infos";
	public static final String EXTRA_WORK_ID = "work_id";
	public static final String EXTRA_VIDEO_PATH = "video_path";
	public static final String EXTRA_ID = "member_id";

	public static final String CHAT_COMMON = "";
	public static final String PWD = "PASSWORD_PLACEHOLDER";
	/**
	 * Handler what codes. They share one switch with the literal codes 0 to 4, so each value must
	 * stay distinct from those and from one another.
	 */
	private final static int TOAST = 0x1001;
	public static final int HIDE_OTHER_MSG = 0x1011;
	private static final int SHOW_OTHER_MSG = 0x1100;
	private static final int CONFIG_VIDEO = 0x1000;
	private static final int DOWNLOAD_FAIL = 0x10011;
	private static final int channelConfig = 2;

	private ListView chatListView;

	private TextView chatInputView;
	private AudioRecord mAudioRecord;
	private String chatTo;
	private String myGuid;
	private String chatToName;
	/**
	 * Messages drawn by ChatAdapter, oldest at index 0. It is usually the list the main activity
	 * holds for this conversation. Each send replaces it with the list addSendMsg returns, and
	 * onLoadMore inserts older pages at the front.
	 */
	private List<ChatInfo> chatInfos;
	private TextView chatFunButton;
	private long lastGiftTime;
	private boolean alreadyCare;
	/**
	 * Banner countdown thread. It is non-null only while running, so a new banner message resets
	 * its hideTime instead of starting a second thread.
	 */
	private HideThread hideThread;
	private int memberID;
	private VideoView videoView;
	private MediaPlayer mPlayer;
	/**
	 * Peer's head bitmap, decoded from the head cache in onCreate. It is null when no cache file
	 * exists, and then the adapter falls back to a placeholder drawable.
	 */
	private Bitmap otherHead;
	private boolean alreadyOpen;

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper. Every view change that a worker thread or callback requests is funnelled through
	 * here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish() are dropped, so nothing is drawn on a closing
			// screen.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			// Sent by comeAMessage: appends the incoming message, then redraws and scrolls to it.
			case 0:
				chatInfos.add((ChatInfo) msg.obj);
				updateChatMessageList();
				break;
			// Sent after the server cancels an order. It toasts obj, and when arg1 is 1 it first
			// resets the top button to the booking label before updateTop rebuilds the button from
			// the bill.
			case 1:
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				if (msg.arg1 == 1) {
					TextView textView = (TextView) findViewById(R.id.top_call);
					textView.setText("预约");
				}
				// falls through to refresh the top button
			case 2: {
				updateTop();
			}
				break;
			case TOAST:
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			// Sent by HideThread when its countdown reaches zero.
			case HIDE_OTHER_MSG:
				TextView otherSend = (TextView) findViewById(R.id.chat_other_send);
				otherSend.setVisibility(View.INVISIBLE);
				break;
			// Banner for a message from another conversation, showing "name:text" for 3000 ms. If
			// a HideThread is already running, resetting its hideTime stretches the same banner.
			// Example: a second message arriving 1000 ms into the countdown restarts it at 3000,
			// so the banner stays up about 4000 ms in all.
			case SHOW_OTHER_MSG: {
				Bundle data = msg.getData();
				String fromName = data.getString("fromName");
				String content = data.getString("message");
				otherSend = (TextView) findViewById(R.id.chat_other_send);
				if (otherSend.getVisibility() != View.VISIBLE) {
					otherSend.setVisibility(View.VISIBLE);
				}
				otherSend.setText(fromName + ":" + content);
				if (hideThread == null) {
					hideThread = new HideThread();
					hideThread.hideTime = 3000;
					hideThread.start();
				} else {
					hideThread.hideTime = 3000;
				}
			}
				break;
			// Posted by the member lookup thread in onCreate with the video_path it found, which
			// may be null.
			case CONFIG_VIDEO:
				configVideo((String) msg.obj);
				break;
			// Posted by downloadVideo after its fourth failed fetch; the error text is shown and
			// the spinner is hidden.
			case DOWNLOAD_FAIL: {
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				findViewById(R.id.video_wait_progress).setVisibility(View.GONE);
			}
				break;
			// The video file is on disk: the spinner is replaced by the play label.
			case 3:
				findViewById(R.id.video_wait_progress).setVisibility(
						View.GONE);
				showPlayLabel();
				break;
			// Floats "+ N V" above the chat, with N taken from arg1 as set by addScoreAnimation.
			case 4:
				final TextView scoreAnimView = (TextView) findViewById(R.id.score_animation);
				scoreAnimView.setText("+ " + msg.arg1 + "V");
				final Animation anim = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.add_score_anim);
				scoreAnimView.startAnimation(anim);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Builds the screen in one pass: peer identity, head images, the booking button, video and
	 * gifts, then the shared message list, its pull-to-refresh loader and the long-press copy. The
	 * input, send button, video and gift views are only wired when the peer is not "system".
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View mainView = getLayoutInflater().inflate(R.layout.activity_main,
				null);
		setContentView(mainView);

		App app = (App) getApplication();

		myGuid = Common.getGuid(this);
		// On every layout pass this listener compares the root and content heights to tell whether
		// the soft keyboard is open; see GlobalLayoutListener.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(
				new GlobalLayoutListener(mainView));
		chatListView = (ListView) findViewById(R.id.chat_content_parent);
		Intent intent = getIntent();
		// chatTo is the key used for bills, message tables, gift sending and the cached video.
		// CHAT_COMMON is appended unless the id already ends with it or the conversation is the
		// system one.
		String to = intent.getStringExtra(EXTRA_CHAT_TO);
		if (to != null) {
			if (to.endsWith(CHAT_COMMON) || to.equals("system")) {
				chatTo = to;
			} else {
				chatTo = to + CHAT_COMMON;
			}
		}
		memberID = intent.getIntExtra(EXTRA_ID, 0);
		chatToName = intent.getStringExtra(EXTRA_CHAT_NAME);
		TextView textView = (TextView) findViewById(R.id.top_call);
        OnClickListener onClickListener = new ClickListener();
        TextView topName = (TextView) findViewById(R.id.user_name);
        topName.setText(chatToName);
        // The system conversation is read-only, so the booking button, the input bar and the top
        // gift bar are all removed.
        if (to.equals("system")) {
            textView.setVisibility(View.GONE);
            findViewById(R.id.bottom_parent).setVisibility(View.GONE);
            findViewById(R.id.chat_gift_top).setVisibility(View.GONE);
        } else {
            // guid is the peer id with any "@" suffix cut off, and it keys head_image and the care
            // check. Example: an "@" at position 5 cuts the id to its first 5 characters. An "@"
            // at position 0 is ignored because index must be above zero.
            String guid = to;
            int index = guid.lastIndexOf("@");
            if (index > 0) {
                guid = to.substring(0, index);
            }
            // The user's own head image is decoded once from the head cache file named after
            // myGuid and stored in the application, so later screens find it there.
            if (app.getMyHeadImage() == null) {
                File headFile = new File(Common.getCacheDir(app, "head"), myGuid);
                if (headFile.exists()) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(headFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    app.setMyHeadImage(bitmap);
                }
            }
            String workNumber = getIntent().getStringExtra(EXTRA_WORK_ID);
            chatInputView = (TextView) findViewById(R.id.chat_edit_text);
            String videoName = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
            Logger.d("extra video path = " + videoName);
            // With no member id in the intent, the head_image rows for guid supply the member id
            // and work number. They also supply the video name when the intent had none. With
            // several rows, the last one read wins.
            if (memberID == 0) {
                ChatDB db = ChatDB.getInstance(app);
                SQLiteDatabase database = db.getDatabase();

                Cursor cursor = database.rawQuery("select member_id , video_name ,work_id from head_image where guid =?", new String[] {guid});
                while (cursor.moveToNext()) {
                    Logger.d("db user info = " + cursor.getInt(0) + "  " + cursor.getString(1));
                    memberID = cursor.getInt(0);
                    if (videoName == null || videoName.trim().length() == 0) {
                        videoName = cursor.getString(1);
                    }
                    workNumber = cursor.getString(2);
                }
                cursor.close();
                database.close();
                // Still no member id after the local lookup, so the member record is fetched on a
                // worker thread. It sets memberID and chatToName and passes video_path to
                // configVideo through the handler. A missing video_path only logs and sends null
                // on; any other JSON error ends the lookup without a message.
                if (memberID == 0) {
                    new Thread() {

                        @Override
                        public void run() {
                            String guid = to;
                            int index = to.lastIndexOf('@');
                            if (index > 0) {
                                guid = to.substring(0, index);
                            }
                            String loginDataString = Common.getMemberString(guid, null);
                            Logger.d("chat login other = " + loginDataString);
                            try {
                                JSONObject object = new JSONObject(loginDataString);
                                JSONObject msgObject = object.getJSONObject("msg");
                                memberID = msgObject.getInt("member_id");
                                chatToName = msgObject.getString("member_name");
                                String videoPath = null;
                                try {
                                    videoPath = msgObject.getString("video_path");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                msgObject.getString("image_path");
                                handler.obtainMessage(CONFIG_VIDEO, videoPath).sendToTarget();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                }
            }
            if (workNumber != null && workNumber.trim().length() > 0) {
                TextView workNumberView = (TextView) findViewById(R.id.chat_work_number);
                workNumberView.setText("工号:" + workNumber);
            }

            // Decides below whether the follow prompt row is added, and in ClickListener whether a
            // follow request is sent.
            alreadyCare = app.isCare(guid);

            // The peer's head is looked up in the head cache under the id getRealGuid derives from
            // chatTo. If that file is absent, otherHead stays null.
            File headFile = new File(Common.getCacheDir(this, "head"),
                    Common.getRealGuid(chatTo));
            if (headFile.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(headFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                otherHead = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Initial top button. Bill states 1 and 2 offer cancelling, and any other state shows
            // a fixed label with no click handler. With no bill at all, ClickListener handles
            // booking.
            OrderInfo orderInfo = app.getBill(chatTo);
            if (orderInfo != null) {
                if (orderInfo.getBillState() == 2
                        || orderInfo.getBillState() == 1) {
                    textView.setText("取消预约");
                    textView.setOnClickListener(onClickListener);
                } else {
                    textView.setText("已上钟");
                }
            } else {
                textView.setOnClickListener(onClickListener);
            }
            chatFunButton = (TextView) findViewById(R.id.chat_send_msg);
            chatFunButton.setOnClickListener(onClickListener);
            // configVideo is called after otherHead is loaded because it shows that bitmap as the
            // video preview.
            configVideo(videoName);
            configGift();
        }
		// The list comes from the main activity, which is told this screen is now showing. Without
		// a main activity, or if it returns null, a new empty list is used.
		if (app.getMainActivity() != null) {
			chatInfos = app.getMainActivity().setChatScreen(this);
		}
		if (chatInfos == null) {
			chatInfos = new ArrayList<ChatInfo>();
		}
		// 还没关注对方时，第一行请用户关注(点了由ClickListener关注)
		if (!alreadyCare && chatInfos.size() == 0 && !to.equals("system")) {
			chatInfos.add(new ChatInfo("", "", "<u>点击这里关注TA</u>", MessageType.CARE));
		}
		// An "address" extra becomes a type 4 row at the very top, which the adapter draws with
		// the system layout.
		String address = getIntent().getStringExtra("address");
		if (address != null && address.trim().length() > 0) {
			chatInfos.add(0, new ChatInfo("", "", address, 4));
		}
		// Pull-to-refresh is offered only once at least one full page of 10 is showing; onLoadMore
		// turns it off when a page comes back short.
		if (chatInfos.size() >= 10) {
			((LoadListView) chatListView).setPullRefreshEnable(true);
		} else {
			((LoadListView) chatListView).setPullRefreshEnable(false);
		}
		((LoadListView) chatListView)
				.setXListViewListener(new LoadListView.IXListViewListener() {

					@Override
					public void onLoadMore() {
						// Pages in up to 10 rows older than the current first row, newest first,
						// and inserts each one at index 0, which restores oldest-first order.
						// Example: rows at times 9, 8 and 7 are inserted in that order, giving 7,
						// 8, 9 followed by the rows already shown. The selection then goes to the
						// last loaded row, so the view stays at the join.
						String tableName = Common.getTableName(chatTo);
						Logger.d(" last time = "
								+ chatInfos.get(0).getTime());
						ChatDB db = ChatDB.getInstance(App.getInstance());
						SQLiteDatabase database = db.getDatabase();
						Cursor cursor = database
								.rawQuery(
										"select * from " + tableName + " where time<? order by time desc limit 0,10",
										new String[] {String.valueOf(chatInfos.get(0).getTime())});
						List<ChatInfo> chatInfoList = new ArrayList<ChatInfo>();
						String guid = null;
						while (cursor.moveToNext()) {
							// Columns are read by index: 0 as the sender guid, 1 as an int, 2 as
							// the message text and 3 as the time in milliseconds.
							guid = cursor.getString(0);
							chatInfoList.add(new ChatInfo(guid, null, cursor
									.getString(2), cursor.getInt(1), cursor
									.getLong(3)));
						}
						cursor.close();
						database.close();
						if (chatInfoList.size() < 10) {
							((LoadListView) chatListView)
									.setPullRefreshEnable(false);
						}
						if (chatInfoList.size() > 0) {
							synchronized (chatInfos) {
								for (int i = 0; i < chatInfoList.size(); i++) {
									chatInfos.add(0, chatInfoList.get(i));
									Logger.d("db  = "
											+ chatInfoList.get(i).getTime()
											+ "  "
											+ chatInfoList.get(i)
													.getChatMessage());
								}
							}
							// The cast relies on the list having header or footer views when
							// setAdapter ran, which makes ListView wrap ChatAdapter in a
							// HeaderViewListAdapter.
							Adapter adapter = ((HeaderViewListAdapter) (chatListView.getAdapter())).getWrappedAdapter();
							((BaseAdapter) adapter).notifyDataSetChanged();
							chatListView.setSelection(chatInfoList.size() - 1);
						}
						((LoadListView) chatListView).stopRefresh();
					}

				});
		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onItemLongClick(
					android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count the pull-to-refresh header, so they are shifted to
				// chatInfos indexes. A long press on the header or footer is not consumed.
				int index = position - chatListView.getHeaderViewsCount();
				if (index < 0 || index >= chatInfos.size()) {
					return false;
				}
				// Copies the stored message text; for a voice row that is the audio file path.
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(chatInfos.get(index).getChatMessage());
				Toast.makeText(parent.getContext(), "消息已复制到剪切板！", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		chatListView.setAdapter(new ChatAdapter());

		findViewById(R.id.top_back).setOnClickListener(onClickListener);
		sendVoiceMsg();
	}

	/**
	 * Can be called from any thread: it posts code 2, so updateTop runs on the main thread.
	 */
	public void updateTopRightButton() {
		handler.sendEmptyMessage(2);
	}

	/**
	 * Rebuilds the top button from app.getBill(chatTo). States 1 and 2 show the cancel label with
	 * tag 1 and a ClickListener. Other states show the booked label with no listener. No bill
	 * shows the booking label. It touches views, so it must run on the main thread, as it does
	 * through handler cases 1 and 2.
	 */
	public void updateTop() {
		TextView textView = (TextView) findViewById(R.id.top_call);
		App app = (App) getApplication();

		OrderInfo orderInfo = app.getBill(chatTo);
		if (orderInfo != null) {
		    if (orderInfo.getBillState() == 2
                    || orderInfo.getBillState() == 1) {
                textView.setText("取消预约");
                textView.setTag(1);
                textView.setOnClickListener(new ClickListener());
            } else {
                textView.setText("已预约");
                textView.setOnClickListener(null);
            }
		} else {
            textView.setText("预约");
            textView.setOnClickListener(new ClickListener());
        }
	}

	/**
	 * Fills the vertical gift strip with at most two gift icons and a final shop icon. The strip
	 * is a quarter of the screen height and each icon a quarter of that. Example: on a 1920 px
	 * tall screen the strip is 480 px and each icon 120 px square, with a 10 dp top margin.
	 */
	private void configGift() {
		App app = (App) getApplication();
		if (app.getVirGifts() != null && app.getVirGifts().size() == 0) {

		}
		if (app.getVirGifts() != null && app.getVirGifts().size() > 0) {
			ViewGroup giftParent = (ViewGroup) findViewById(R.id.chat_gift_parent);
			int parentHeight = getResources().getDisplayMetrics().heightPixels / 4;
			int height = parentHeight / 4;
			giftParent.getLayoutParams().height = parentHeight;
			int size = app.getVirGifts().size() > 2 ? 2 : app.getVirGifts().size();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					height, height);
			params.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
			GiftClickListener l = new GiftClickListener();
			for (int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setOnClickListener(l);
				// Each gift icon carries its Gift as the tag. The trailing shop icon has no tag,
				// and GiftClickListener uses that to open the shop instead.
				imageView.setTag(app.getVirGifts().get(i));
				String giftPath = app.getVirGifts().get(i).getGiftPath();
				Logger.d("gift path =" + giftPath);
				// The icon is cached in the gift cache under the last path segment. A path that
				// does not start with "http" is prefixed with the fixed media host before
				// getAndSetImageBitmap loads or fetches it at half the computed gift size.
				String giftName = giftPath.substring(giftPath.lastIndexOf('/') + 1);
                File file = new File(Common.getCacheDir(this, "gift"), giftName);
                Context context = imageView.getContext();
                int margin = context.getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
                int size1 = Common.getGiftPicSize(context, margin) / 2;
                if (!giftPath.startsWith("http")) {
					giftPath = "http://media.example" + giftPath;
				}
                Common.getAndSetImageBitmap(app, imageView, file, giftPath, size1);
				giftParent.addView(imageView, params);
			}
			ImageView spImageView = new ImageView(this);
			spImageView.setOnClickListener(l);
			spImageView.setImageResource(R.drawable.gift_label1);
			giftParent.addView(spImageView, params);
		}
	}

	/**
	 * Sizes the video box to a square a quarter of the screen height, installs the player
	 * listeners, then decides where the clip comes from. The local copy sits in the video cache
	 * under getRealGuid(chatTo). A non-empty videoName that differs from the stored head_image
	 * name deletes the old file and records the new name. An existing file then gets the play
	 * label; otherwise the spinner shows and downloadVideo fetches it.
	 */
	private void configVideo(String videoName) {
		videoView = (VideoView) findViewById(R.id.chat_other_video);

		Logger.d("video path = \t" + videoName);
		View videoParent = findViewById(R.id.video_parent);
		ViewGroup.LayoutParams layoutParams = videoParent.getLayoutParams();
		layoutParams.height = getResources().getDisplayMetrics().heightPixels / 4;
		layoutParams.width = layoutParams.height;
		videoParent.setLayoutParams(layoutParams);
		videoParent.requestLayout();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Tag true marks the video as prepared. The head preview is hidden and the
				// MediaPlayer is kept in mPlayer once playback can start.
				videoView.setTag(true);
				ImageView imageView = (ImageView) findViewById(R.id.video_preview);
				if (imageView.getVisibility() == View.VISIBLE) {
					imageView.setVisibility(View.INVISIBLE);
				}
				mPlayer = mp;
				videoView.setBackgroundColor(Color.TRANSPARENT);
				Logger.d("videoview onPrepared.....");
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The cached video is keyed by chatTo up to its '@'. Deleting it on error
				// makes the next configVideo download it again.
				String guid = Common.getRealGuid(chatTo);
				File file = new File(Common.getCacheDir(getApplicationContext(), "video"), guid);

				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(getApplicationContext(),
						"视频地址:" + videoName, Toast.LENGTH_LONG).show();
				// Returning false leaves the error unhandled, so MediaPlayer goes on to call the
				// completion listener, which brings back the play label.
				return false;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion the play label comes back, so the clip can be played again from
				// the start.
				findViewById(R.id.chat_play_video).setVisibility(
						View.VISIBLE);
			}
		});
		File cacheVideoDir = Common.getCacheDir(this, "video");
		String guid = Common.getRealGuid(chatTo);
		File videoFile = new File(cacheVideoDir, guid);
		if (videoName != null && videoName.length() > 0) {
			ChatDB db = ChatDB.getInstance(App.getInstance());
			SQLiteDatabase database = db.getDatabase();
			Cursor cursor = database.rawQuery(
					"select video_name from head_image where guid =?",
					new String[] { guid });
			// If no head_image row exists for guid, nothing is compared or recorded. A row is
			// rewritten only when its stored name differs.
			while (cursor.moveToNext()) {
				String dbVideoName = cursor.getString(0);
				if (!videoName.equals(dbVideoName)) {
					if (videoFile.exists()) {
						videoFile.delete();
					}
					ChatDB.getInstance(getApplicationContext())
							.updateImageInfo(guid, "video_name", videoName);
				}
			}
			cursor.close();
			database.close();
			ImageView imageView = (ImageView) findViewById(R.id.video_preview);
			imageView.setVisibility(View.VISIBLE);
			// The peer's head image stands in as the preview until the player reports it is
			// prepared.
			imageView.setImageBitmap(otherHead);
			if (videoFile.exists()) {
				showPlayLabel();
			} else {
				findViewById(R.id.video_wait_progress).setVisibility(
						View.VISIBLE);
				downloadVideo(videoFile, videoName);
			}
		} else if (videoFile.exists()) {
			ImageView imageView = (ImageView) findViewById(R.id.video_preview);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(otherHead);
			showPlayLabel();
		}
	}

	/**
	 * Tapping the label hides it and plays the cached file by file URI. The label stays hidden
	 * until onCompletion shows it again.
	 */
	private void showPlayLabel() {
		View label = findViewById(R.id.chat_play_video);
		label.setVisibility(View.VISIBLE);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);

				File videoDir = Common.getCacheDir(v.getContext(), "video");

				String guid = Common.getRealGuid(chatTo);
				File file = new File(videoDir, guid);
				videoView.setVideoURI(Uri.fromFile(file));
				videoView.start();
			}

		});
	}

	/**
	 * Fetches the clip by AVFile object id into a ".temp" sibling and renames it to videoFile only
	 * after the bytes are written, so the final name appears only once the data is complete. It
	 * reports back through handler: code 3 on success, DOWNLOAD_FAIL after four failed data
	 * fetches.
	 */
	private void downloadVideo(final File videoFile, final String videoPath) {
		new Thread() {
			@Override
			public void run() {
				File tempVideoFile = new File(videoFile.getParentFile(), videoFile.getName() + ".temp");
				if (tempVideoFile.exists()) {
					long timeMillis = System.currentTimeMillis() - tempVideoFile.lastModified();

					Logger.d("time modify..." + timeMillis);
					// A .temp file changed within the last 2 minutes is taken as a download
					// already in progress, so this thread waits for the final file instead of
					// fetching again. The wait ends once the .temp file is gone or 2 minutes old.
					if (timeMillis < 2 * 60 * 1000) {
						while (!videoFile.exists() && tempVideoFile.exists()
								&& System.currentTimeMillis() - tempVideoFile.lastModified() < 2 * 60 * 1000) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// After the wait, a file over 1000 bytes counts as a finished download by
						// the other fetch. A smaller or missing file is removed, and this thread
						// goes on to fetch the clip itself.
						if (videoFile.length() > 1000) {
							handler.sendEmptyMessage(3);
							return;
						} else {
							videoFile.delete();
						}
					}
				}

				OutputStream outputStream = null;
				try {
					// Opening the temp file for output replaces any leftover from an earlier
					// attempt. If it cannot be opened, no fetch starts and no handler message is
					// posted.
					outputStream = new FileOutputStream(tempVideoFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (outputStream != null) {
					final OutputStream stream = outputStream;
					final File video = videoFile;
					AVFile.withObjectIdInBackground(videoPath,
							new GetFileCallback<AVFile>() {

								@Override
								public void done(AVFile avFile, AVException e) {
									if (avFile != null) {
										GetDataCallback getDataCallback = new GetDataCallback() {

											// count survives retries because this same callback
											// object is registered again for each attempt.
											// Example: errors on attempts 1 to 3 retry; the error
											// on attempt 4 closes the stream, removes the temp
											// file and posts DOWNLOAD_FAIL.
											int count = 0;

											@Override
											public void done(byte[] data, AVException e) {
												if (e != null) {
													count++;
													Logger.d("down video ..."+ e.getMessage() + "  " + e.getCode());
													if (count >= 4) {
														try {
															stream.close();
														} catch (IOException e1) {
															e1.printStackTrace();
														}
														tempVideoFile.delete();
														handler.obtainMessage(DOWNLOAD_FAIL, "视频下载失败！"+ e.getMessage()).sendToTarget();
														return;
													}
													avFile.getDataInBackground(this);
													return;
												}
												// The clip arrives as one byte array. It is written
												// out, the head_image row records this object id and
												// memberID, the temp file takes the final name, and
												// code 3 shows the play label.
												if (data != null && data.length > 0) {
													Logger.d("download "
															+ data.length);
													try {
														stream.write(data);
													} catch (IOException e1) {
														e1.printStackTrace();
													}
													ChatDB db = ChatDB.getInstance(App.getInstance());
													SQLiteDatabase database = db.getDatabase();
													String guid = chatTo;
													int index = guid.lastIndexOf("@");
													if (index > 0) {
														guid = chatTo.substring(0, index);
													}
													database.execSQL("update head_image set video_name=?,member_id=? where guid =?", new Object[] {videoPath, memberID, guid});
													database.close();
													tempVideoFile.renameTo(video);
													handler.sendEmptyMessage(3);
												}
												// Reached after a write and also after an empty
												// payload, so on every non-error result the output
												// stream is closed exactly here.
												try {
													stream.close();
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}

										};
										avFile.getDataInBackground(getDataCallback);
									} else {
										try {
											stream.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										tempVideoFile.delete();
									}
								}

							});
				}
			}

		}.start();
	}

	private void sendVoiceMsg() {
	}

	private void sendFile(final File file, String actionString,
			String guid, final int index) {
	}

	/**
	 * Notifies ChatAdapter through the header wrapper and scrolls to the newest row. It must run
	 * on the main thread.
	 */
	private void updateChatMessageList() {
		if (chatInfos != null) {
			Adapter adapter = ((HeaderViewListAdapter) (chatListView
					.getAdapter())).getWrappedAdapter();
			((BaseAdapter) adapter).notifyDataSetChanged();
			chatListView.setSelection(chatInfos.size() - 1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("main onStop.....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("main onResume ....\t");
		// Redraws from chatInfos so rows added while the screen was paused are shown.
		updateChatMessageList();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onDestroy() {
		// Clears this screen from the application and from the main activity's chat screen, then
		// stops any video playback.
		super.onDestroy();

		((App) getApplication()).setChatActivity(null);
		if (((App) getApplication()).getMainActivity() != null) {
			((App) getApplication()).getMainActivity().setChatScreen(null);
		}
		if (videoView != null) {
			videoView.stopPlayback();
		}
	}

    /**
     * Can be called from any thread: the score travels in arg1 and the animation runs in handler
     * case 4.
     */
    public void addScoreAnimation(int score) {
        final Message message = handler.obtainMessage(4);
        message.arg1 = score;
        message.sendToTarget();
    }

	/**
	 * One listener for the booking button, the back button, the send button and
	 * sys_message_parent, which follows the peer.
	 */
	class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.top_call: {
					final App app = App.getInstance();
					final OrderInfo orderInfo = app.getBill(chatTo);
					// With no bill yet, the booking command is sent through the main activity and
					// a local bill in state 1 is recorded, so the next tap offers cancelling.
					// Without a main activity the tap does nothing.
					if (orderInfo == null) {
						if (app.getMainActivity() != null) {
							String key = "command";
							String value = "1001order";
							String myGuid = String.valueOf(app.getUserInfo().getMemberID());
							app.getMainActivity().sendMessageCommand(chatTo, myGuid, new String[] {key, value});
							OrderInfo orderInfo1 = new OrderInfo(null, 1);
							app.addBill(chatTo, orderInfo1);
							Toast.makeText(v.getContext(), "预约成功，等待对方确认！", Toast.LENGTH_LONG).show();
							TextView textView = (TextView) v;
							textView.setText("取消预约");
						}
					} else {
						final Dialog dialog = new Dialog(v.getContext(), R.style.Dialog);
						dialog.setContentView(R.layout.dialog_sure_cancel);
						dialog.show();
						TextView textView = (TextView) dialog.findViewById(R.id.dialog_message);
						textView.setText("你是否要取消与他的预约？");
						dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.findViewById(R.id.dialog_sure).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								OrderInfo orderInfo = app.getBill(chatTo);
								if (orderInfo != null) {
									int billState = orderInfo.getBillState();
									// A state 1 bill (only requested) is cancelled with a command
									// message and removed locally at once. A state 2 bill must
									// first be cancelled on the server by its order number. It is
									// removed only if success is true, and handler case 1 then
									// resets the button.
									if (billState == 1) {
										app.getMainActivity().sendMessageCommand(chatTo, null, new String[] {"command", "0000order"});
										TextView textView = (TextView) findViewById(R.id.top_call);
										textView.setText("预约");
										app.removeBill(chatTo);
									} else if (billState == 2) {
										new Thread() {

											@Override
											public void run() {
												String result = Common.getNetString(getApplication(), "http://api.example/order.aspx", new String[] {"action", "cancel", "ordernum", app.getBill(chatTo).getBill()});
												Logger.d("cancel = " + result);
												try {
													JSONObject jsonObject = new JSONObject(result);
													if (jsonObject.getBoolean("success")) {
														app.removeBill(chatTo);
														handler.obtainMessage(1, 1, 1, "取消预约成功！ ").sendToTarget();
													} else {
														handler.obtainMessage(TOAST, "操作失败！ ").sendToTarget();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

										}.start();
									}
								}

							}

						});
					}
					break;
				}
				case R.id.top_back:
					finish();
					break;
				// Empty input is ignored. The text is first written to the local conversation
				// table, then sent and appended through the main activity, whose returned list
				// replaces chatInfos. Without a main activity, NearServiceActivity is opened
				// instead and the input is left as typed.
				case R.id.chat_send_msg: {
					final String content = chatInputView.getText().toString();
					if (content.length() > 0) {
						App app = App.getInstance();

						Logger.d(chatTo + " chat send message = " + content);
						ChatInfo chatInfo = new ChatInfo(myGuid, app.getUserInfo().getUserName(), content);
						// Type 2 is the type used for outgoing text, both in the stored row and in
						// sendMessage.
						addChatToDB(chatTo, chatInfo.getGuid(), chatToName, content, 2, System.currentTimeMillis());
						if (app.getMainActivity() != null) {
							app.getMainActivity().sendMessage(chatTo, content, 2);
							List<ChatInfo> list = app.getMainActivity().addSendMsg(chatTo, chatInfo, chatToName);
							if (list != null) {
								chatInfos = list;
							}
							updateChatMessageList();
							chatInputView.setText(null);
						} else {
							Intent intent1 = new Intent(v.getContext(), NearServiceActivity.class);
							intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent1);
						}
					}
					break;
				}
				case R.id.sys_message_parent:
					// Sends a follow request only while alreadyCare is false. On success, a user
					// of type 2 also reloads the followed list through initCareJishi on this
					// worker thread before the toast is posted.
					if (!alreadyCare) {
						final App appSys = App.getInstance();
						new Thread() {

							@Override
							public void run() {
								Logger.d("care id = " + memberID);
								String result = Common.getNetString(appSys, "http://api.example/member.aspx", new String[] {"action", "concern", "memberid", String.valueOf(appSys.getUserInfo().getMemberID()), "friendid", String.valueOf(memberID)});
								Logger.d("care = " + result);
								try {
									JSONObject jsonObject = new JSONObject(result);
									if (jsonObject.getBoolean("success")) {
										alreadyCare = true;
										if (appSys.getUserInfo().getUserType() == 2) {
											initCareJishi();
										}
										handler.obtainMessage(TOAST, "成功关注技师！").sendToTarget();
										alreadyCare = true;
									} else {
										handler.obtainMessage(TOAST, jsonObject.getString("msg")).sendToTarget();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									handler.obtainMessage(TOAST, "操作失败！").sendToTarget();
								}
							}

						}.start();
					}
					break;
			}
		}

	}

	/**
	 * Blocking network call, so it runs on the follow request's worker thread. It parses the
	 * response with fastjson into CareJishi entries and replaces the application's followed list.
	 * Null array entries are skipped. If parsing yields null, the stored list is left unchanged.
	 */
	private void initCareJishi() {
		String cs = Common.getNetString(getApplication(), "http://api.example/member.aspx", new String[] {"action", "concernlist"});
		Logger.d("care jishi" + cs);
		JSONArray jsonArray = JSONArray.parseArray(cs);
		if (jsonArray != null) {
			List<CareJishi> careJishis = new ArrayList<CareJishi>();
			CareJishi careJishi;
			for (int i = 0; i < jsonArray.size(); i++) {
				com.alibaba.fastjson.JSONObject jsonObject = jsonArray.getJSONObject(i);
				careJishi = null;
				if (jsonObject != null) {
					careJishi = new CareJishi (
                            jsonObject.getIntValue("concern_id"),
                            jsonObject.getIntValue("member_id"),
                            jsonObject.getIntValue("friend_id"),
                            jsonObject.getString("friend_name"),
                            jsonObject.getString("friend_guid"),
                            jsonObject.getString("friend_video"),
                            jsonObject.getString("friend_photo"),
                            jsonObject.getString("friend_shop"),
                            jsonObject.getString("work_id"),
                            jsonObject.getString("friend_signature"),
                            Common.getNetTime(jsonObject.getString("create_time")));
				}
				if (careJishi != null) {
					careJishis.add(careJishi);
				}
			}
			App app = App.getInstance();
			app.setCareJishis(careJishis);
		}
	}

	/**
	 * A Gift tag means send that gift through SendGiftAndCareDialog and play the gift animation on
	 * the icon. No tag opens GiftShopActivity for this chat. One Animation instance is shared by
	 * all icons of a strip.
	 */
	class GiftClickListener implements OnClickListener {
        private Animation animation;
        public GiftClickListener() {
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.gift_anim);
        }

        @Override
		public void onClick(View v) {
			Gift gift = (Gift) v.getTag();
			if (gift != null) {
				new SendGiftAndCareDialog().sendGiftAndShow(ChatActivity.this, gift, chatTo, memberID, chatToName);
                v.startAnimation(animation);
			} else {
				Intent giftIntent = new Intent(v.getContext(), GiftShopActivity.class);
				giftIntent.putExtra(EXTRA_CHAT_TO, chatTo);
				v.getContext().startActivity(giftIntent);
			}
		}

	}

	/**
	 * Draws each chatInfos entry as one of three layouts: system rows (type above 3), own rows
	 * (sender equals myGuid) and peer rows. getItem and getItemId carry no data; getView reads
	 * chatInfos directly by position.
	 */
	class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chatInfos.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatInfo chatInfo = chatInfos.get(position);
			int messageType = chatInfo.getMessageType();
			if (convertView == null) {
				// Types above 3 use the system layout. Type 6 is rendered as HTML and clickable
				// through ClickListener; other system types show plain text with no click.
				if (messageType > 3) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.system_msg_item, null);
					TextView sysMessage = (TextView) convertView
							.findViewById(R.id.sys_msg_content);
					if (messageType == 6) {
						convertView.setOnClickListener(new ClickListener());
						sysMessage.setText(Html.fromHtml(chatInfo
								.getChatMessage()));
					} else {
						convertView.setOnClickListener(null);
						sysMessage.setText(chatInfo.getChatMessage());
					}
					return convertView;
				}
				if (myGuid.equals(chatInfo.getGuid())) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.chat_i_send_item, null);
					ImageView headImageView = (ImageView) convertView
							.findViewById(R.id.chat_head_icon);
				} else {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.chat_others_send_item, null);
					ImageView headImageView = (ImageView) convertView
							.findViewById(R.id.chat_head_icon);
					// In the system conversation the peer's icon is the app icon. Otherwise it is
					// otherHead, or the placeholder when no head was cached.
					if (chatTo.equals("system")) {
						headImageView.setImageResource(R.drawable.icon);
					} else {
						if (otherHead != null) {
							headImageView.setImageBitmap(otherHead);
						} else {
							headImageView.setImageResource(R.drawable.temp_head_rect);
						}
					}
				}
			} else {
				// A recycled view is kept only when its tag matches the layout needed: "2" for
				// system rows, "1" for own rows, null for peer rows. Otherwise a fresh view is
				// inflated.
				if (messageType > 3) {
					if (convertView.getTag() != null
							&& convertView.getTag().equals("2")) {

					} else {
						convertView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.system_msg_item, null);
					}
					TextView sysMessage = (TextView) convertView
							.findViewById(R.id.sys_msg_content);
					if (messageType == 6) {
						convertView.setOnClickListener(new ClickListener());
						sysMessage.setText(Html.fromHtml(chatInfo
								.getChatMessage()));
					} else {
						convertView.setOnClickListener(null);
						sysMessage.setText(chatInfo.getChatMessage());
					}
					return convertView;
				}
				if (myGuid.equals(chatInfo.getGuid())) {
					if (convertView.getTag() != null
							&& convertView.getTag().equals("1")) {
					} else {
						convertView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.chat_i_send_item, null);
						ImageView headImageView = (ImageView) convertView
								.findViewById(R.id.chat_head_icon);
					}
				} else {
					if (convertView.getTag() == null) {

					} else {
						convertView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.chat_others_send_item, null);
						ImageView headImageView = (ImageView) convertView
								.findViewById(R.id.chat_head_icon);
						if (chatTo.equals("system")) {
							headImageView.setImageResource(R.drawable.icon);
						} else {
							if (otherHead != null) {
								headImageView.setImageBitmap(otherHead);
							} else {
								headImageView
										.setImageResource(R.drawable.temp_head_rect);
							}
						}
					}
				}
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.chat_i_send_state);
			// Only layouts with chat_i_send_state show send status. Status 4352 shows the sending
			// label and 4096 a red failure label that retries through sendFile when tapped. 4097
			// and any other status leave text null, which clears the label; 4097 also drops the
			// retry listener.
			if (textView != null) {
				String text = null;
				switch (chatInfo.getSendStatus()) {
				case 4352:
					text = "发送中...";
					textView.setVisibility(View.VISIBLE);
					textView.setTextColor(parent.getResources().getColor(
							R.color.top_color));
					textView.setOnClickListener(null);
					break;
				case 4096:
					text = "发送失败";
					// position equals the chatInfos index here because ChatAdapter sees positions
					// without the header.
					final int index = position;
					textView.setVisibility(View.VISIBLE);
					textView.setTextColor(Color.RED);
					textView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							((TextView) v).setText("发送中...");
							ChatInfo chatInfo = chatInfos.get(index);
							sendFile(new File(chatInfo.getChatMessage()),
									"voice_message", chatTo, index);
						}
					});
					break;
				case 4097:
					textView.setOnClickListener(null);
					break;
				}
				textView.setText(text);
			}
			TextView textView2 = (TextView) convertView
					.findViewById(R.id.chat_item_timestamp);
			// A timestamp is shown on the first row and wherever more than a minute separates a
			// row from the one before it. Example: rows at 10:00:00, 10:00:50 and 10:02:00 get
			// stamps on the first and third only.
			if (position == 0) { // show time stamp
				if (textView2.getVisibility() != View.VISIBLE) {
					textView2.setVisibility(View.VISIBLE);
				}
				textView2.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss",
						chatInfo.getTime()));

			} else {
				if (Math.abs(chatInfo.getTime()
						- chatInfos.get(position - 1).getTime()) > 60 * 1000) {
					if (textView2.getVisibility() != View.VISIBLE) {
						textView2.setVisibility(View.VISIBLE);
					}
					textView2.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss",
							chatInfo.getTime()));
				} else {
					if (textView2.getVisibility() != View.GONE) {
						textView2.setVisibility(View.GONE);
					}
				}
			}
			TextView contentView = (TextView) convertView
					.findViewById(R.id.chat_content);
			// Voice rows show a fixed label and carry their audio file path as the tag for
			// PlayClickListener. Other rows clear the tag, and PlayClickListener ignores a null
			// tag, so a recycled view keeps no stale path.
			if (chatInfo.getMessageType() == 1) {
				contentView.setText("语音消息");
				contentView.setTag(chatInfo.getChatMessage());
				contentView.setOnClickListener(new PlayClickListener());
			} else {
				contentView.setText(chatInfo.getChatMessage());
				contentView.setTag(null);
			}
			return convertView;
		}

	}

	/**
	 * Plays the tagged file on a worker thread through an AudioTrack at 44100 Hz, 16-bit stereo,
	 * in 4096-byte chunks. The bytes go to the track unchanged, so the file is expected to hold
	 * raw samples in that format. The track is stopped and released after the last chunk or a read
	 * error; a file that cannot be opened just ends the thread.
	 */
	class PlayClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String filePath = (String) v.getTag();
			if (filePath != null) {
				Logger.d("play audio  = " + filePath);
				new Thread() {

					@Override
					public void run() {
						InputStream inputStream = null;
						try {
							inputStream = new FileInputStream(filePath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
						}
						int bufSize = 4096;
						byte[] buffer = new byte[bufSize];
						AudioTrack track = new AudioTrack(
								AudioManager.STREAM_MUSIC, 44100,
								AudioFormat.CHANNEL_OUT_STEREO,
								AudioFormat.ENCODING_PCM_16BIT, bufSize,
								AudioTrack.MODE_STREAM);
						track.play();
						try {
							int length;
							while ((length = inputStream.read(buffer)) != -1) {
								track.write(buffer, 0, length);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						track.stop();
						track.release();
					}

				}.start();
			}

		}

	}
	/**
	 * Treats a gap of more than 100 dp between the root view and the content view as an open soft
	 * keyboard; on a density-2 screen that is 200 px. layoutState remembers the last state (0
	 * closed, 1 open), so each change is handled once. Opening slides the top gift bar away and
	 * then shows the horizontal gift row. Closing hides that row and slides the top bar back. Both
	 * rescroll to the newest row, again after 300 ms.
	 */
	class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private Animation showAnimation;
        private Animation inAnimation;
        private Animation outAnimation;
        private View mainView;
        private int layoutState;

        public GlobalLayoutListener(View main) {
            mainView = main;
        }

        @Override
        public void onGlobalLayout() {
            View gift_top = mainView.findViewById(R.id.chat_gift_top);
            int height = mainView.getRootView().getHeight() - mainView.getHeight();

            if (height > 100 * getResources().getDisplayMetrics().density) {
                if (layoutState == 0) {
                    layoutState = 1;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            chatListView.setSelection(chatInfos.size() - 1);
                        }

                    }, 300);
                    // The animations are built lazily on the first keyboard opening because they
                    // need gift_top's measured height.
                    if (outAnimation == null) {
                        outAnimation = new TranslateAnimation(0, 0, 0,
                                -gift_top.getHeight());
                        outAnimation.setDuration(200);
                        inAnimation = new TranslateAnimation(0, 0,
                                -gift_top.getHeight(), 0);
                        inAnimation.setDuration(200);
                        showAnimation = new AlphaAnimation(0.0f, 1.0f);
                        showAnimation.setDuration(200);
                        outAnimation
                                .setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        // The horizontal row is filled only while it has no
                                        // children, using the same layout as configGift: at most
                                        // two gift icons and a shop icon, here with a 10 dp left
                                        // margin. Its height is then set back to wrap content.
                                        App app = (App) getApplication();
                                        if (app.getVirGifts() != null
                                                && app.getVirGifts().size() > 0) {
                                            ViewGroup giftParent = (ViewGroup) mainView
                                                    .findViewById(R.id.chat_hor_gift_parent);
                                            if (giftParent.getChildCount() == 0) {
                                                int parentHeight = getResources()
                                                        .getDisplayMetrics().heightPixels / 4;
                                                int height = parentHeight / 4;
                                                giftParent.getLayoutParams().height = parentHeight;
                                                int size = app.getVirGifts()
                                                        .size() > 2 ? 2
                                                        : app.getVirGifts()
                                                                .size();
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                        height, height);
                                                params.leftMargin = (int) (10 * getResources()
                                                        .getDisplayMetrics().density);
                                                GiftClickListener l = new GiftClickListener();
                                                for (int i = 0; i < size; i++) {
                                                    ImageView imageView = new ImageView(
                                                            mainView.getContext());
                                                    imageView
                                                            .setOnClickListener(l);
                                                    imageView.setTag(app
                                                            .getVirGifts()
                                                            .get(i));
                                                    String giftPath = app
                                                            .getVirGifts().get(i)
                                                            .getGiftPath();
                                                    String giftName = giftPath.substring(giftPath.lastIndexOf('/') + 1);
                                                    File file = new File(Common.getCacheDir(getApplicationContext(), "gift"), giftName);
                                                    Context context = imageView.getContext();
                                                    int margin = context.getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
                                                    int size1 = Common.getGiftPicSize(context, margin) / 2;
                                                    Common.getAndSetImageBitmap(app, imageView, file, giftPath, size1);
                                                    giftParent.addView(
                                                            imageView, params);
                                                }
                                                ImageView spImageView = new ImageView(
                                                        mainView.getContext());
                                                spImageView
                                                        .setOnClickListener(l);
                                                spImageView
                                                        .setImageResource(R.drawable.gift_label1);
                                                giftParent
                                                        .addView(
                                                                spImageView,
                                                                params);
                                            }
                                            giftParent
                                                    .setVisibility(View.VISIBLE);
                                            giftParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            giftParent.requestLayout();
                                        }
                                    }
                                });
                        inAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                    }
                    if (gift_top.getVisibility() == View.VISIBLE) {
                        gift_top.setVisibility(View.GONE);
                        gift_top.startAnimation(outAnimation);
                    }
                }
            } else {
                if (layoutState == 1) {
                    layoutState = 0;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            chatListView.setSelection(chatInfos.size() - 1);
                        }

                    }, 300);
                    // Scrolls at once and again after 300 ms, since the list may still be resizing
                    // when the keyboard closes.
                    chatListView.setSelection(chatInfos.size() - 1);
                    App app = (App) getApplication();
                    if (app.getVirGifts() != null
                            && app.getVirGifts().size() > 0) {
                        ViewGroup giftParent = (ViewGroup) mainView
                                .findViewById(R.id.chat_hor_gift_parent);
                        giftParent.setVisibility(View.GONE);
                    }
                    if (gift_top.getVisibility() == View.GONE) {
                        gift_top.setVisibility(View.VISIBLE);
                        gift_top.startAnimation(inAnimation);
                    }
                }
            }
        }
    }

	/**
	 * Counts down in 100 ms steps. hideTime is shared with handler, which sets it back to 3000 to
	 * extend the banner. Example: 3000 gives 30 steps, about 3 s. At zero the banner is hidden
	 * through the handler and the field is cleared, so the next banner starts a new thread.
	 */
	class HideThread extends Thread {
		public int hideTime;

		@Override
		public void run() {
			while (hideTime > 0) {
				hideTime -= 100;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.d("hide time = " + hideTime);
			}
			handler.sendEmptyMessage(HIDE_OTHER_MSG);
			hideThread = null;
		}
	}

	/**
	 * Appends one message to the conversation's own table. On the first message for chatTo it also
	 * registers the conversation in chat_message and creates that table. The table name comes from
	 * Common.getTableName(chatTo), the same name onLoadMore reads from.
	 */
	private void addChatToDB(String chatTo, String fromGuid, String chatName,
			String message, int msgType, long time) {
		Logger.d("add db = " + chatTo + "  " + fromGuid + "  " + chatName
				+ "  " + message + "  " + msgType);
		ChatDB db = ChatDB.getInstance(App.getInstance());
		SQLiteDatabase database = db.getDatabase();
		Cursor cursor = database.rawQuery(
				"select chat_to from chat_message where chat_to = ?",
				new String[] { chatTo });
		String tableName = "chat_message";
		// The conversation row and table are created only when no chat_message row matches chatTo,
		// so later messages reuse the existing table.
		if (cursor == null || cursor.getCount() == 0) {
			ContentValues values = new ContentValues(3);
			values.put("chat_to", chatTo);
			values.put("chat_name", chatName);
			database.insert(tableName, null, values);
			db.createTable(chatTo);
		}
		tableName = Common.getTableName(chatTo);

		ContentValues values = new ContentValues();
		values.put("chat_guid", fromGuid);
		values.put("message_type", msgType);
		values.put("message", message);
		values.put("time", time);
		long index = database.insert(tableName, null, values);
		Logger.d("insert db index = " + index);
		database.close();
	}

	public String getChatTo() {
		return chatTo;
	}

	/**
	 * Non-cancelable dialog; it is dismissed by the refuse button.
	 */
	private void showOrderDialog() {
		final Dialog dialog = new Dialog(this, R.style.animation_dialog);
		dialog.setContentView(R.layout.have_order_dialog);
		dialog.setCancelable(false);
		dialog.show();
		dialog.findViewById(R.id.have_order_refuse).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}

				});
		dialog.findViewById(R.id.have_order_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
					}

				});
	}

	/**
	 * Can be called from any thread: the append to chatInfos and the redraw happen in handler case
	 * 0 on the main thread.
	 */
	public void comeAMessage(ChatInfo chatInfo) {
		handler.obtainMessage(0, chatInfo).sendToTarget();
	}

	/**
	 * Name and text travel in the message Bundle to the SHOW_OTHER_MSG case, which shows the
	 * banner and starts or extends its countdown.
	 */
	public void comeOtherMessage(String fromName, String message) {
		Logger.d("come other message ... " + fromName + "  " + message);
		Message msg = handler.obtainMessage(SHOW_OTHER_MSG);
		Bundle data = new Bundle();
		data.putString("fromName", fromName);
		data.putString("message", message);
		msg.setData(data);
		msg.sendToTarget();
	}

}
