/*
 * Extends the base chat screen with the other party's profile: a head image, an intro video, a
 * work number, a shop notice pinned as the first message, and panels of virtual gifts that can be
 * sent. onCreate fills the fields from intent extras and the local head_image row and shows what
 * it has. updateHerInfo then fetches the server profile on a worker thread, writes changes back to
 * that row, and passes UI changes through runOnUiThread or the handler. The head image and the
 * video are cached as files named from the chat id; downloadVideo writes to a .temp file, renames
 * it, then posts message 3 so the handler plays or offers the file. The handler is the main-thread
 * hub for worker results, and GlobalLayoutListener swaps the gift panel beside the video for a
 * horizontal row when the main view shrinks.
 */
package com.ralvatix.hx.chat;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.GetFileCallback;
import com.ralvatix.chat.App;
import com.ralvatix.chat.GiftShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.PlaySound;
import com.ralvatix.data.Gift;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.data.ShowUserInfo;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.db.JishiShopInfo;
import com.ralvatix.dialog.SendGiftAndCareDialog;
import com.ralvatix.score.zone.ToSpendActivity;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses fields of the parent chat screen such as chatTo, conversation, adapter, listView, mainView
 * and top_call, which are read here only after super.onCreate has run.
 */
public class MyChatCopy extends ChatActivity{
	
	/**
	 * Image shown over the video box until the video is prepared; it stays null when the peer has
	 * no video path, so the head-image callbacks check it before use.
	 */
	private ImageView preview;
	/**
	 * Counters and follow/blacklist flags from the last profile fetch; null until updateHerInfo
	 * parses a member, so isAlreadyCare reports true and the setters do nothing before then.
	 */
	private ShowUserInfo showUser;
	private String sign;
	private String workNumber;//工号
	private String imagePath;
	/**
	 * Member id from the intent, else the local row, else the server; 0 means unknown and forces a
	 * profile fetch in onCreate.
	 */
	private int memberID;
	/**
	 * Set when configVideo finds no video path; it stops the layout listener from sliding the gift
	 * panel away.
	 */
	private boolean noVideo;
	private String shopName;
	private String shopAddress; 
	/**
	 * True when the video was playing at the last onPause, so onRestart starts it again; cleared
	 * when playback completes.
	 */
	private boolean playing;
	private int userType;
	private String chatToName;
	
	/**
	 * Used as the object id for the cloud file fetch in downloadVideo; set to null after three
	 * failed fetch attempts.
	 */
	private String videoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The inherited chat id, conversation, adapter and views used below are read only after
		// this call.
		super.onCreate(savedInstanceState);
		// Registers this screen with the app so code elsewhere can reach it; onDestroy clears it
		// again.
		App.getInstance().setChatActivity(this);
		Intent intent = getIntent();
		videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH);
		ChatDB db = ChatDB.getInstance(this);
		SQLiteDatabase database = db.getDatabase();
		// Reads the cached profile row for the peer; only the first match is used, and its columns
		// are read by index 0 to 7 in this select order.
		Cursor c = database.rawQuery(
				"select member_id , video_name ,work_id ,user_name,image_name , shop_name , shop_address ,user_type from head_image where guid =?"
				, new String[]{chatTo});
		// Intent extras take priority; the row only fills values the intent left at 0 or null.
		memberID = getIntent().getIntExtra("member_id", 0);
		workNumber = intent.getStringExtra("work_id");
		chatToName = intent.getStringExtra("chat_name");
		
		// The top button opens the profile screen through ClickListener.
		top_call.setOnClickListener(new ClickListener());
		top_call.setText("相册");
		if (c.moveToNext()) {
			Logger.e("db user info = " + c.getInt(0) + " vp= "
					+ c.getString(1) + "  " + c.getString(2) + "  "
					+ c.getString(3) + "  " + c.getString(4));
			// The row's member id is used only when the intent gave none.
			if (memberID == 0) {
				memberID = c.getInt(0);
			}
			// A row with member id 0 is treated as empty, and none of its other columns are
			// copied.
			if (memberID != 0) {
				// A blank video path from the intent falls back to the row's video name.
				if (videoPath == null||videoPath.trim().length()==0) {
					videoPath = c.getString(1);
				}
				if (workNumber == null) {
					workNumber = c.getString(2);
				}
				if (chatToName != null) {
					chatToName = c.getString(3);
				}
				// Image path, shop fields and user type come only from the row, since none of them
				// are read from the intent here.
				imagePath = c.getString(4);
				shopName = c.getString(5);
				shopAddress = c.getString(6);
				userType = c.getInt(7);
			}
		}
		c.close();
		
		// The name from the intent is read again here, so it wins over anything set from the row
		// above.
		chatToName = intent.getStringExtra("chat_name");
		
		// Loads the peer's head bitmap into the shared cache once: from the cached file if
		// present, else from the network when a path is known.
		if (ImageCache.getInstance().get(chatTo) == null) {
			File headFile = new File(Common.getCacheDir(this, "head"),
					Common.getRealGuid(chatTo));
			if (headFile.exists()) {
				InputStream is = null;
				try {
					is = new FileInputStream(headFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// A file that does not decode is deleted, so the next open can download it again.
				Bitmap otherHead = BitmapFactory.decodeStream(is);
				if (otherHead != null) {
					ImageCache.getInstance().put(chatTo, otherHead);
				} else {
					headFile.delete();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (imagePath != null) {
					// Possible only with a path from the row; the profile fetch may start its own
					// download later if the server path differs.
					downloadHead(headFile);
				}
			}
		}
		Logger.d("my chat copy ?" + (workNumber == null ? -1 : workNumber.length())+"  "+chatTo);
		// Blank values and the literal text "null" both count as no work number.
		if (workNumber != null && workNumber.trim().length() > 0&&!workNumber.equals("null")){
			TextView work = (TextView) findViewById(R.id.chat_work_number);
			work.setText("工号:" + workNumber);
		}
		if (conversation != null) {
			// The shop notice is shown as a received text message placed first in the
			// conversation, with the fixed id "address". That id lets updateHerInfo find and
			// replace it later, and lets a reopened chat drop the one it added before.
			conversation.removeMessage("address");
			if (shopName != null && shopAddress != null
					&& !shopName.equals("null")
					&& shopName.length() != 0&&shopAddress.length()!=0&&!shopAddress.equals("null")) {
				EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
				TextMessageBody txtBody = new TextMessageBody(
						shopName + "," + shopAddress);
				message.addBody(txtBody);
				message.setMsgId("address");
				message.setFrom(chatTo);
				// Inserting at index 0 puts the notice before all history; the adapter is
				// refreshed to show it.
				conversation.getAllMessages().add(0, message);
				adapter.refresh(conversation);
			}else {
				// Without shop fields from the row, an "address" extra of the form name,address is
				// used, split at its first comma: "Shop A,12 Road" gives shopName "Shop A" and
				// shopAddress "12 Road".
				String address = intent.getStringExtra("address");
				if (address!=null&&!address.equals("null")&&address.contains(",")&&address.length() > 1) {
				    int index = address.indexOf(',');
					shopName = address.substring(0,index);
					shopAddress = address.substring(index+1);
					EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
					TextMessageBody txtBody = new TextMessageBody(address);
					message.addBody(txtBody);
					message.setMsgId("address");
					message.setFrom(chatTo);
					conversation.getAllMessages().add(0, message);
					adapter.refresh(conversation);
				}
			}
		}
		Logger.d("my chat copy .."+shopAddress);
		// Gifts are loaded and laid out before the video, so that configVideo, when there is no
		// video, can build the horizontal row from the gift list already in the app.
		configGift();
		configVideo(videoPath);
		// The fetch runs when the member id is still unknown, or unless the caller passed
		// update=false; the extra defaults to true, so an intent without it always refreshes.
		if (memberID == 0||getIntent().getBooleanExtra("update", true)) {
			updateHerInfo();
		}
		if (chatToName!=null) {
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(chatToName);
		}
	}

	public ShowUserInfo getShowUser() {
		return showUser;
	}
	
	/**
	 * Both setters change only the in-memory flags and do nothing before the profile is loaded.
	 */
	public void setShowUserCare(boolean care){
		if (showUser!=null) {
			showUser.setFocus(care);
		}
	}
	public void setShowUserBlacklist(boolean care){
		if (showUser!=null) {
			showUser.setBlacklist(care);
		}
	}
	/**
	 * Fetches the profile on a worker thread. UI changes are passed back through runOnUiThread or
	 * the handler. The local row is inserted when there is none, and updated when a field
	 * changed.
	 */
	private void updateHerInfo() {

		new Thread() {
			@Override
			public void run() {
				// Blocking network call, which is why this runs on its own thread. The reply is
				// parsed as JSON, with the member under "member" and the follow flags at the top
				// level.
				String result = Common.getNetString(getApplication(),
						"http://service.example/member.aspx",
						new String[]{"action", "getmemberforchat",
						"userguid", chatTo});
				Logger.e("chat login other = " + result);
				JSONObject json = null;
				String image_path = null;
				String vp = null;
				int type = 0;
				String work_id = null;
				String shop_name = null;
				String shop_address = null;
				
				String user_name = null;
				try {
					JSONObject base = new JSONObject(result);
					json = base.getJSONObject("member");
					if (json != null) {
						work_id = json.getString("work_id");
						shop_name = json.getString("shop_name");
						// Inside this inner try, a missing image_path also leaves the video path
						// and member type unread, since the lines after a failing one are skipped;
						// the outer fields still load.
						try {
							image_path = json.getString("image_path");
							vp = json.getString("video_path");
							type = json.getInt("member_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A missing field from here on jumps to the outer catch and leaves the
						// rest unset; user_name stays null when the failure is at or before
						// member_name, which skips all the storing below.
						sign = json.getString("signature");
						user_name = json.getString("member_name");
						memberID = json.getInt("member_id");
						shop_address = json.getString("addr");
						
						boolean isCare = false;
						boolean isBlackList = false;
						String minAgo = null;
						// Follow state, blacklist and last-seen time share one try: the first
						// missing one leaves the later ones at their defaults.
						try {
							isCare = base.getBoolean("isfocus");
							isBlackList = base.getBoolean("blacklist");
							minAgo = json.getString("lastmi");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						showUser = new ShowUserInfo(json.getInt("gifts_num"),
								json.getInt("fans_num"), minAgo, isCare,isBlackList);
						// Copies the follow flag and counters into the local database.
						ChatDB.getInstance(getApplicationContext()).setCare(
								chatTo, showUser.isFocus(),
								showUser.getGiftNumber(), showUser.getCareNumber(),
								showUser.getMinuteAgo());
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Relative paths get the static host prefix, so the stored path and the comparison
				// below use full addresses.
				if (image_path != null && image_path.length() > 0 && !image_path.startsWith("http")) {
					image_path = "http://static.example" + image_path;
				}
				// Runs only when the member name parsed, which also means json is non-null for the
				// reads further down.
				if (user_name != null) {
					ChatDB db = ChatDB.getInstance(MyChatCopy.this);
					SQLiteDatabase database = db.getDatabase();
					// Starts true when no row exists for this peer, so a first fetch always
					// writes; the update below then matches no rows and the insert runs.
					boolean needUpdate = android.database.DatabaseUtils.queryNumEntries(database, "head_image", "guid = ?", new String[] { chatTo }) == 0;
					// Null and empty compare equal; a non-empty new path equal to or containing
					// the old one counts as unchanged.
					if (!checkStringEquals(image_path,imagePath)) {
						Logger.e(" image path not = " + imagePath + "  "
								+ image_path);
						imagePath = image_path;
						final File headFile = new File(Common
								.getCacheDir(MyChatCopy.this, "head"), Common
								.getRealGuid(chatTo));

						// A new non-empty path downloads the head; an empty one removes the cached
						// file and shows the placeholder bitmap, cached under "temp_head" so it is
						// decoded once.
						if (image_path != null && image_path.length() > 0) {
							downloadHead(headFile);
						} else {
							headFile.delete();
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Bitmap bitmap = ImageCache.getInstance().get("temp_head");
									if (bitmap==null) {
										bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect);
										ImageCache.getInstance().put("temp_head", bitmap);
									}
									ImageCache.getInstance().put(chatTo, bitmap);
									if (preview!=null) {
										preview.setImageBitmap(bitmap);
									}
									// Setting the adapter again re-binds the rows with the new
									// head bitmap; the list then jumps to the last message.
									listView.setAdapter(adapter);
									listView.setSelection(listView.getCount()-1);
								}});
						}
						needUpdate = true;
					}
					
					// The handler decides: an empty new path rebuilds the video area through
					// configVideo, anything else is downloaded.
					if (!checkStringEquals(vp,videoPath)) {
						Logger.e(" video path not = " + vp + "  "
								+ videoPath);
						needUpdate = true;
						videoPath = vp;
						handler.sendEmptyMessage(DOWNLOAD_VIDEO);
					}
					// The name label is updated through the handler, since this code runs off the
					// main thread.
					if (!checkStringEquals(user_name,chatToName)) {
						Logger.e(" video path not = " + user_name + "  "
								+ chatToName);
						needUpdate = true;
						chatToName = user_name;
						handler.sendEmptyMessage(UPDATE_NAME);
					}
					
					// checkStringEquals uses contains, so the order of its arguments matters; the
					// name is passed new-first and the address old-first.
					if (!checkStringEquals(shop_name,shopName)||!checkStringEquals(shopAddress,shop_address)) {
						Logger.e(" shop info path not = " + shop_name + "  "
								+ shopName+"  "+shop_address+"  "+ shopAddress);
						needUpdate = true;
						shopName = shop_name;
						shopAddress = shop_address;
						
						// Only a non-empty shop name replaces the pinned notice; the swap runs on
						// the UI thread, removing the old "address" message before inserting the
						// new one at the top.
						if (shopName.length()>0) {
							final EMMessage message = EMMessage
									.createReceiveMessage(EMMessage.Type.TXT);
							TextMessageBody txtBody = new TextMessageBody(
									shopName + "," + shopAddress);
							message.addBody(txtBody);
							message.setMsgId("address");
							message.setFrom(chatTo);
							if (conversation!=null) {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if (conversation.getMessage("address")!=null) {
											conversation.removeMessage("address");
										}
										conversation.getAllMessages().add(0,
												message);
										adapter.refresh(conversation);
									}});
							}
						}
					}
					
					// Kept before the assignment below so the label check at the end can still see
					// whether the work number changed.
					final String oldWorkNumber = workNumber;
					if (!checkStringEquals(work_id,workNumber)) {
						needUpdate = true;
						workNumber = work_id;
					}
					
					// Writes every field, not just the changed ones; update first, and insert only
					// when no row matched.
					if (needUpdate) {
						ContentValues values = new ContentValues();
						values.put("user_name", user_name);
						values.put("image_name", image_path);
						values.put("video_name", vp);
						values.put("work_id", work_id);
						values.put("user_type", type);
						values.put("shop_name",shop_name);
						values.put("shop_address", shop_address);
						
						int num = database.update("head_image", values,
								"guid = ?", new String[] { chatTo });
						Logger.e("update her info ..." + num + "  " + user_name);
						if (num == 0) {
							db.insertImageInfo(chatTo, user_name, image_path,
									memberID, vp, work_id,type, shop_name,shop_address);
						}
					}
					
					// Coordinates default to 0 and are read in separate tries, so one missing
					// value does not drop the other; tel and shop_id share a try, so a missing tel
					// also leaves shop_id null. Shop details are stored whether or not anything
					// changed.
					double jd = 0;
					try {
						jd = json.getDouble("longitude");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					double wd = 0;
					try {
						wd = json.getDouble("latitude");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String tel = null;
					String shop_id = null;
					try {
						tel = json.getString("tel");
						shop_id = json.getString("shop_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JishiShopInfo.getInstance().insertIntoData(chatTo, jd, wd, tel, shop_id);
					
					// The label changes only for a non-empty number that differs from the one held
					// before this fetch; handler.post runs it on the main thread.
					if (work_id != null && work_id.length() > 0&&!work_id.equals(oldWorkNumber)) {
						workNumber = work_id;
						handler.post(new Runnable() {
							public void run() {
								TextView work = (TextView) mainView
										.findViewById(R.id.chat_work_number);
								work.setText("工号:" + workNumber);
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Compares two possibly null strings, treating null and empty alike. Two blank values are
	 * equal, one blank and one not are different, and otherwise the result is a.contains(b):
	 * ("/img/a.png", "a.png") gives true, while ("a.png", "/img/a.png") gives false.
	 */
	private static boolean checkStringEquals(String a,String b){
		boolean same = true;
		if (a==null||a.length()==0) {
			if (b==null||b.length()==0) {
				same = true;
			}else {
				same = false;
			}
		}else {
			if (b==null||b.length()==0) {
				same = false;
			}else {
				same = a.contains(b);
			}
		}
		return same;
	}
	
	/**
	 * Needs a non-null imagePath; both callers check that first. The request asks for at most 128
	 * by 128 pixels and has no error listener, so a failed download leaves the cache and the file
	 * as they were.
	 */
	private void downloadHead(final File headFile) {
		// Rewrites the field too, so later reads see the full address.
		if (!imagePath.startsWith("http")) {
			imagePath = "http://static.example" + imagePath;
		}
		ImageRequest request = new ImageRequest(imagePath,
				new Response.Listener<Bitmap>() {

					@Override
					public void onResponse(Bitmap response) {
						// The bitmap goes into the shared cache before the list is reset, so
						// rebuilt rows and the preview show the new head; it is then saved as a
						// PNG into the head file for the next open.
						ImageCache.getInstance().put(chatTo,
								response);
						OutputStream out = null;
						try {
							out = new FileOutputStream(headFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						Logger.d("is you ?set adapter ...");
						listView.setAdapter(adapter);
						listView.setSelection(listView.getCount()-1);
						if (out != null) {
							response.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						if (preview != null) {
							preview.setImageBitmap(response);
						}
					}
				}, 128, 128, Bitmap.Config.ARGB_8888, null);
		App.getInstance().addRequest(request);
	}
	
	public String getWorkNumber() {
		return workNumber;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getShopName() {
		return shopName;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	/**
	 * Builds the gift list from the cached "vir_gift" JSON, whose "msg" array holds one object per
	 * gift. A gift missing a required field ends the loop, keeping the gifts read before it; a
	 * missing audio_file also leaves the rate at 0, since prize_times is read after it. The app
	 * always gets a list, possibly empty, which callers check by size.
	 */
	public void initVirGift(App app, File cacheDir) {
		String json = Common.getStringFromFile(new File(cacheDir, "vir_gift"));
		List<Gift> virGifts = new ArrayList<Gift>();
		if (json != null) {
			try {
				JSONObject base = new JSONObject(json);
				JSONArray array = base.getJSONArray("msg");
				for (int i = 0; i < array.length(); i++) {
					JSONObject gift = array.getJSONObject(i);
					Gift g = new Gift(gift.getInt("gift_v_id"),
							gift.getInt("gift_v_kind_id"),
							gift.getString("gift_v_name"),
							gift.getString("image_path"),
							gift.getInt("v_money"));
					int rate = 0;
					try {
						g.setAudioName(gift.getString("audio_file"));
						rate = gift.getInt("prize_times");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					g.setRate(rate);
					virGifts.add(g);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		app.setVirGifts(virGifts);
	}
	
	/**
	 * Clears the registration made in onCreate, so the app is not left pointing at this screen.
	 */
	protected void onDestroy() {
		App.getInstance().setChatActivity(null);
		super.onDestroy();
	}
	
	public int getMemberID() {
		return memberID;
	}
	
	/**
	 * Reports true, not false, while the profile is not loaded yet.
	 */
	public boolean isAlreadyCare(){
		return showUser==null?true:showUser.isFocus();
	}
	
	/**
	 * The database is updated even when the profile is not loaded yet.
	 */
	public void setAlreadyCare(boolean alreadyCare) {
		if (showUser!=null) {
			showUser.setFocus(alreadyCare);
		}
		ChatDB.getInstance(getApplicationContext()).updateCare(chatTo, alreadyCare);
	}
	
	/**
	 * Lays out the gift panel beside the video: loads the list from the cache if the app has none,
	 * then sizes the panel to a quarter of the screen height and each image to a quarter of that.
	 * On a 1920 pixel screen the panel is 480 pixels high and each image 120 by 120, with a 10 dp
	 * top margin.
	 */
	private void configGift(){
		App application = (App) getApplication();
		if (application.getVirGifts() == null
				|| application.getVirGifts().size() == 0) {
			initVirGift(application, Common.getCacheDir(application, "cache"));
		}
		
		if (application.getVirGifts() != null
				&& application.getVirGifts().size() > 0) {
			ViewGroup viewGroup = (ViewGroup) findViewById(R.id.chat_gift_parent);
			int gift_pic_parent_height = getResources()
					.getDisplayMetrics().heightPixels / 4;
			int gift_pic_with = gift_pic_parent_height / 4;
			viewGroup.getLayoutParams().height = gift_pic_parent_height;
			// The top row takes at most the first two gifts, and the left column takes the gift
			// two places further on for each of them, when there is one.
			int len = application.getVirGifts().size()>2?2 : application
					.getVirGifts().size();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gift_pic_with,
					gift_pic_with);
			float px = getResources().getDisplayMetrics().density * 10;
			params.topMargin = (int) (px);
			GiftClickListener l = new GiftClickListener();
			ViewGroup leftParent = (ViewGroup) findViewById(R.id.chat_gift_left_parent);
			for (int i = 0; i < len; i++) {
				ImageView img = new ImageView(this);
				img.setOnClickListener(l);
				img.setTag(application.getVirGifts().get(i));
				String path = application.getVirGifts().get(i)
						.getGiftPath();
				String name = path.substring(path.lastIndexOf('/') + 1);
				File giftFile = new File(Common
						.getCacheDir(MyChatCopy.this, "gift"), name);
				int horizontal = img
						.getContext()
						.getResources()
						.getDimensionPixelSize(
								R.dimen.horizontal_margin);
				int dsize = Common.getGiftPicSize(
						img.getContext(), horizontal) / 2;
				if (!path.startsWith("http")) {
					path = "http://static.example" + path;
				}
				Common.getAndSetImageBitmap(application, img,
						giftFile, path, dsize);
				viewGroup.addView(img, params);
				// With five gifts the top row gets gifts 0 and 1, the left column gets 2 and 3,
				// and gift 4 is not shown here; with three gifts only index 0 gets a partner.
				if (i + 2 >= application.getVirGifts().size()) {
					continue;
				}
				ImageView img1 = new ImageView(this);
				img1.setOnClickListener(l);
				img1.setTag(application.getVirGifts().get(i+2));
				path = application.getVirGifts().get(i+2).getGiftPath();
				name = path.substring(path.lastIndexOf('/') + 1);
				File giftFile1 = new File(Common.getCacheDir(MyChatCopy.this,"gift"), name);
				if (!path.startsWith("http")) {
					path = "http://static.example" + path;
				}
				Common.getAndSetImageBitmap(application, img1,giftFile1, path, dsize);
				leftParent.addView(img1, params);
			}
			// A last image with no tag acts as the shop entry: GiftClickListener opens the gift
			// shop when the tag is null.
			ImageView img = new ImageView(this);
			img.setOnClickListener(l);
			img.setImageResource(R.drawable.gift_label1);
			viewGroup.addView(img, params);
		}
	}
	
	
	
	/**
	 * Handles only the top button, which opens the profile screen; any other view id is ignored.
	 */
	class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_call:
				App.getInstance().saveUIString("09,2,");
				gotoUserInfoActivity();
				break;
			}
		}
	}
	
	/**
	 * Tagged images send their gift; the untagged label image opens the gift shop for this peer.
	 */
	class GiftClickListener implements View.OnClickListener{

		public GiftClickListener(){}
		
		@Override
		public void onClick(View v) {
			Logger.d("4");
			Gift gift = (Gift) v.getTag();
			if (gift != null) {
				App.getInstance().saveUIString("09,3,");
				UserInfo userInfo = App.getInstance().getUserInfo();
				// The gift is sent only when the score would stay at or above zero. The local
				// score is lowered by SendGiftAndCareDialog once the server took the gift.
				int remain = userInfo.getVScore() - gift.getMoney();
				if (remain>=0) {
					new SendGiftAndCareDialog().sendGiftAndShow(
							MyChatCopy.this, gift, chatTo,memberID,chatToName);
					drawGiftAnimation(gift.getId());
				} else {
					new PlaySound().playScoreNotEncough(v.getContext());
					final Dialog dialog = new Dialog(v.getContext(),R.style.Dialog);
					dialog.setContentView(R.layout.dialog_sure_cancel);
					dialog.show();
					TextView message = (TextView) dialog
							.findViewById(R.id.dialog_message);
					message.setText("你的积分不足，是否立即去充值?");
					dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.findViewById(R.id.dialog_sure).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(v.getContext(),ToSpendActivity.class);
									v.getContext().startActivity(i);
									dialog.dismiss();
								}
							});
				}
			} else {
				App.getInstance().saveUIString("09,4,");
				Intent intent = new Intent(v.getContext(), GiftShopActivity.class);
				intent.putExtra("chat_to", chatTo);
				v.getContext().startActivity(intent);
			}
		}
	}
	
	/**
	 * Passes the current profile fields; sign and info are null until updateHerInfo has parsed the
	 * server reply.
	 */
	private void gotoUserInfoActivity() {
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.putExtra("shopName", getShopName());
		intent.putExtra("shopAddress", getShopAddress());
		intent.putExtra("chat_name", getChatToName());
		intent.putExtra("work_id", getWorkNumber());
		intent.putExtra("chatTo", chatTo);
		intent.putExtra("sign", getSign());
		intent.putExtra("info", getShowUser());
		intent.putExtra("path", getImagePath());
		startActivity(intent);
	}
	
	/**
	 * Adds a received text message with the given id and the current time. The add and the refresh
	 * are posted to the handler, so callers on other threads do not touch the adapter directly;
	 * nothing happens when there is no conversation.
	 */
	public void addMessage(String msgID, String message) {
		if (conversation != null) {
			final EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			msg.setMsgId(msgID);
			msg.setMsgTime(System.currentTimeMillis());
			msg.setReceipt(chatTo);
			TextMessageBody body = new TextMessageBody(message);
			msg.addBody(body);
			handler.post(new Runnable() {
				public void run() {
					conversation.addMessage(msg);
					adapter.refresh(conversation);
				}
			});
		}
	}
	/**
	 * Builds the intro video box for path vp or, when vp is blank, shows the horizontal gift row
	 * and marks noVideo. The video is cached under the chat id in the video cache dir, and it is
	 * downloaded when missing or when the stored video name differs from vp.
	 */
	private void configVideo(final String vp) {
		File cacheDir = Common.getCacheDir(this, "video");
		final String filename = chatTo;
		final File videoFile = new File(cacheDir, filename);
		boolean needUpdate = false;
		// The listener watches the main view's height to swap the gift panels.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(mainView));
		if (vp != null && vp.length() > 0) {
			play = findViewById(R.id.chat_play_video);
			final View videoParent = findViewById(R.id.video_parent);
			videoView = (VideoView) findViewById(R.id.chat_other_video);
			Logger.d("video path = \t" + vp);

			// The video box is a square whose side is a quarter of the screen height.
			ViewGroup.LayoutParams params2 = videoParent.getLayoutParams();
			params2.height = getResources().getDisplayMetrics().heightPixels / 4;
			params2.width = params2.height;
			videoParent.setLayoutParams(params2);
			videoParent.requestLayout();
			preview = (ImageView) findViewById(R.id.video_preview);
			videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Once prepared, the preview image is hidden so the video shows
							// through.
							videoView.setTag(Boolean.TRUE);
							if (preview.getVisibility() == View.VISIBLE) {
								preview.setVisibility(View.INVISIBLE);
							}
							videoView.setBackgroundColor(0);
							Logger.d("videoview onPrepared.....");
						}
					});
			videoView
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						// On a playback error the cached file is deleted, so the next setup
						// downloads it again; returning false leaves the VideoView to apply its
						// default error handling.
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							String filename = chatTo;
							File cacheDir = Common.getCacheDir(
									getApplicationContext(), "video");
							File file = new File(cacheDir, filename);
							if (file.exists()) {
								file.delete();
							}
							Toast.makeText(getApplicationContext(),
									"视频地址:" + vp, Toast.LENGTH_LONG)
									.show();
							return false;
						}
					});
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Shows the play button again and clears playing, so onRestart does
							// not restart the video.
							play.setVisibility(View.VISIBLE);
							playing = false;
						}
					});
			preview.setVisibility(View.VISIBLE);
			Bitmap bitmap = ImageCache.getInstance().get(chatTo);
			if (bitmap != null) {
				preview.setImageBitmap(bitmap);
			} else {
				preview.setImageResource(R.drawable.temp_head_rect);
			}
			// A cached file means the play button can be offered now; otherwise the wait indicator
			// shows until message 3 or DOWNLOAD_FAIL reaches the handler.
			if (videoFile.exists()) {
				showPlayLabel();
			} else {
				findViewById(R.id.video_wait_progress).setVisibility(
						View.VISIBLE);
				needUpdate = true;
			}
			ChatDB db = ChatDB.getInstance(this);
			SQLiteDatabase database = db.getDatabase();
			Cursor c = database.rawQuery(
					"select video_name from head_image where guid =?" ,
					new String[] { filename });
			// Any row whose video name differs from vp is brought up to date and forces a fresh
			// download, even when an older file is cached.
			while (c != null && c.moveToNext()) {
				String videoName = c.getString(0);
				if (!vp.equals(videoName)) {
					needUpdate = true;
					db.updateImageInfo(filename, "video_name", vp);
				}
			}
			c.close();
			if (needUpdate)
				downloadVideo(videoFile, vp);
		}else {
			// No video: the gifts go straight to the horizontal row, and the layout listener will
			// leave them there.
			showHorGift();
			noVideo = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * After returning to the screen with a cached video, the video restarts when it was playing at
	 * pause; otherwise the box is reset to the preview plus the play button.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.d("my chat onRestart ...");
		File cacheDir = Common.getCacheDir(this, "video");
		File videoFile = new File(cacheDir, chatTo);
		if (videoFile != null && videoFile.exists()) {
			// A file that finished downloading while no video view existed gets the full video
			// setup now.
			if (videoView == null) {
				configVideo(videoPath);
			} else {
				View waitVideo = findViewById(R.id.video_wait_progress);
				if (waitVideo.getVisibility() != View.GONE) {
					waitVideo.setVisibility(View.GONE);
				}
				if (playing) {
					videoView.setVideoURI(Uri.fromFile(videoFile));
					videoView.start();
				} else {
					play.setVisibility(View.VISIBLE);
					preview.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.INVISIBLE);
					Logger.d("onRestart ...." + preview.getWidth() + "   "
							+ preview.getHeight());
					Bitmap bitmap = ImageCache.getInstance().get(chatTo);
					if (bitmap != null) {
						preview.setImageBitmap(bitmap);
					} else {
						preview.setImageResource(R.drawable.temp_head_rect);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Remembers playback, so onRestart can start the file again.
		if (videoView!=null&&videoView.isPlaying()) {
			playing = true;
		}
	}
	
	/**
	 * Each click hides the button and plays the cached file from the start.
	 */
	private void showPlayLabel() {
		play.setVisibility(View.VISIBLE);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().saveUIString("10,9,");
				v.setVisibility(View.GONE);
				File cacheDir = Common.getCacheDir(v.getContext(), "video");
				File videoFile = new File(cacheDir, chatTo);
				if (videoView.getVisibility() != View.VISIBLE) {
					videoView.setVisibility(View.VISIBLE);
				}
				videoView.setVideoURI(Uri.fromFile(videoFile));
				videoView.start();
			}
		});
	}

	/**
	 * Handler message ids, all distinct from each other and from the plain ids 1, 3 and 4:
	 * SHOW_OTHER_MSG is 4352, HIDE_OTHER_MSG 4113, CONFIG_VIDEO 4096, DOWNLOAD_VIDEO 4112, TOAST
	 * 4097, UPDATE_NAME 4353 and DOWNLOAD_FAIL 65553.
	 */
	private static final int SHOW_OTHER_MSG = (1 << 12) + 256;
	public static final int HIDE_OTHER_MSG = (1 << 12) + 16 + 1;
	private static final int CONFIG_VIDEO = 1 << 12;
	private static final int DOWNLOAD_VIDEO = CONFIG_VIDEO + 16;
	private static final int TOAST = (1 << 12) + 1;
	private static final int UPDATE_NAME = (1<<12)+256+1;
	private static final int DOWNLOAD_FAIL = 65553;
	public static final String EXTRA_VIDEO_PATH = "video_path";

	/**
	 * Countdown that hides the other-sender banner; null when none is running, so SHOW_OTHER_MSG
	 * either starts one or extends the running one.
	 */
	private HideThread hideThread;
	private VideoView videoView;
	private View play;

	/**
	 * Sets the top button from the app's booking record for this peer: states 1 and 2 get the
	 * cancel label and tag 1, any other state gets the booked label with no listener, and no
	 * record gets the booking label.
	 */
	public void updateTop(){
		TextView doYuYue = (TextView) findViewById(R.id.top_call);
		App app = (App) getApplication();
		OrderInfo order = app.getBill(chatTo);
		if (order!=null) {
			if (order.getBillState() == 2||order.getBillState()==1) {
                doYuYue.setText("取消预约");
                doYuYue.setTag(1);
                doYuYue.setOnClickListener(new ClickListener());
			}else {
				doYuYue.setText("已预约");
				doYuYue.setOnClickListener(null);
			}
		}else {
			doYuYue.setText("预约");
			doYuYue.setOnClickListener(new ClickListener());
		}
		
	}
	
	/**
	 * Created on the main thread in a field initializer, so messages sent from worker threads are
	 * handled on the main thread. Messages arriving after finish() are dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			// Toast with msg.obj as its text; an arg1 of 1 also resets the top button to the
			// booking label.
			case 1:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				if (msg.arg1 == 1) {
					TextView tv = (TextView) findViewById(R.id.top_call);
					tv.setText("预约");
				}
				break;
			// Shows the score gained, arg1, as an animated label: an arg1 of 5 shows "+ 5V".
			case 4:
				final TextView textView = (TextView) findViewById(R.id.score_animation);
				textView.setText("+ "+msg.arg1+"V");
				Animation hiddenAction = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.add_score_anim);
				textView.startAnimation(hiddenAction);
				break;
			// Fills the name label only when it is empty, then sets up the video for the path in
			// msg.obj.
			case CONFIG_VIDEO:
				TextView name = (TextView) findViewById(R.id.name);
				if (name.getText().length()==0) {
					name.setText(chatToName);
				}
				configVideo((String) msg.obj);
				break;
			// Sent after the profile fetch changed videoPath.
			case DOWNLOAD_VIDEO:
				if (videoPath==null||videoPath.length()==0) {
					configVideo(videoPath);
				}else {
					File file = new File(Common
							.getCacheDir(MyChatCopy.this, "video"),
							chatTo);
					downloadVideo(file, videoPath);
				}
				
				break;
			// Sent with the finished video file. Without a video view the box is set up from
			// scratch; a playing video is switched to the new file, otherwise the play button is
			// offered.
			case 3:
				File file = (File) msg.obj;
					if (file==null||!file.exists()) {
						return;
					}
					if (videoView==null) {
						configVideo(videoPath);
					}else {
						View progress = findViewById(R.id.video_wait_progress);
						progress.setVisibility(View.GONE);
						
						if (videoView.isPlaying()) {
							videoView.stopPlayback();
							videoView.setVideoURI(Uri
									.fromFile(file));
							videoView.start();
						} else {
							showPlayLabel();
						}
					}
				break;
			// Shows "name:message" from the bundle and keeps it visible for 3 seconds after the
			// latest message.
			case SHOW_OTHER_MSG:
				Bundle data = msg.getData();
				String fromName = data.getString("fromName");
				String message = data.getString("message");
				TextView viewById = (TextView) findViewById(R.id.chat_other_send);
				if (viewById.getVisibility() != View.VISIBLE){
					viewById.setVisibility(View.VISIBLE);
				}
				viewById.setText(fromName+":"+message);
				if (hideThread == null) {
					hideThread = new HideThread();
					hideThread.hideTime = 3000;
					hideThread.start();
				}else {
					hideThread.hideTime = 3000;
				}
				break;
			case UPDATE_NAME:
				name = (TextView) findViewById(R.id.name);
				name.setText(chatToName);
				break;
			case TOAST:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case HIDE_OTHER_MSG:
				viewById = (TextView) findViewById(R.id.chat_other_send);
				viewById.setVisibility(View.INVISIBLE);
				break;
			// The download gave up after three errors: shows the reason and hides the wait
			// indicator.
			case DOWNLOAD_FAIL:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show(); 
				findViewById(R.id.video_wait_progress).setVisibility(View.GONE);
				break;
			}
		};
	};
	
	public String getSign() {
		return sign;
	}

	public String getChatToName() {
		return chatToName;
	}

	/**
	 * Counts hideTime down by 100 every 100 ms, so 3000 gives about 30 steps, or 3 seconds; the
	 * handler can push it back to 3000 while it runs. It then posts HIDE_OTHER_MSG and clears
	 * hideThread, so the next message starts a new countdown.
	 */
	class HideThread extends Thread{
		public int hideTime;
		@Override
		public void run() {
			while (hideTime>0) {
				hideTime -= 100;
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.d("hide time = "+hideTime);
			}
			handler.sendEmptyMessage(HIDE_OTHER_MSG);
			hideThread = null;
		}
	}
	
	/**
	 * Downloads the video object vp into videoFile on a worker thread, through a .temp file that
	 * is renamed when done, so videoFile only appears once complete. The handler gets message 3
	 * with the file on success, or DOWNLOAD_FAIL after three errors.
	 */
	private void downloadVideo(final File videoFile, final String vp) {
		new Thread() {
			@Override
			public void run() {
				final File temp = new File(videoFile.getParentFile(), videoFile.getName()+".temp");
				// A .temp file touched within the last 60 seconds is taken as another download in
				// progress: this thread checks each second for the final file, reports it when it
				// holds more than 1000 bytes, and otherwise deletes it and downloads again.
				if (temp.exists()) {
					long modify = System.currentTimeMillis()-temp.lastModified();
					Logger.d("time modify..."+modify);
					if (modify<60000) {
						while (! videoFile.exists()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (videoFile.length()>1000) {
							handler.sendEmptyMessage(3);
							return;
						}else {
							videoFile.delete();
						}
					}
				}
				OutputStream out = null;
				try {
					// Opening the temp file for writing truncates any stale content.
					out = new FileOutputStream(temp);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				if (out != null) {
					final OutputStream output = out;
					final File video = videoFile;
					AVFile.withObjectIdInBackground(vp,
							new GetFileCallback<AVFile>() {
								@Override
								public void done(final AVFile object,
										AVException e) {
									if (object!=null) {
										GetDataCallback dataCallback = new GetDataCallback() {
											// Counts failed data fetches; the callback
											// re-registers itself, so the count carries across
											// retries.
											int count = 0;

											@Override
											public void done(byte[] data,
													AVException arg1) {
												if (arg1!=null) {
													count++;
													Logger.d("down video ..."+arg1.getMessage() + "  "
															+ arg1.getCode());
													// The third error closes and deletes the temp file,
													// reports the failure, switches to the horizontal
													// gifts and clears videoPath.
													if (count>=3) {
														try {
															output.close();
														} catch (IOException e) {
															e.printStackTrace();
														}
														temp.delete();
														handler.obtainMessage(
																DOWNLOAD_FAIL,
																"视频下载失败!"
																		+ arg1.getMessage()).sendToTarget();
														showHorGift();
														videoPath = null;
														return;
													}
													object.getDataInBackground(this);
													// keep the stream open for the retry
													return;
												}else {
													// The whole file arrives as one byte array; it is
													// written, the database row is updated and the temp
													// file renamed before message 3 goes out.
													if (data!=null&&data.length>0) {
														Logger.d("download "+data.length);
														try {
															output.write(data);
														} catch (IOException e) {
															e.printStackTrace();
														}
														ChatDB db = ChatDB.getInstance(getApplicationContext());
														SQLiteDatabase database = db.getDatabase();
														String member = chatTo;
														// The row key is the chat id cut at its last "@":
														// "abc@host" becomes "abc", while an id with no "@",
														// or one starting with it, is used whole.
														int index = member.lastIndexOf("@");
														if (index>0) {
															member = chatTo.substring(0, index);
														}
														database.execSQL("update head_image set video_name=?,member_id=? where guid =?",
																new Object[] { vp, memberID, member });
														temp.renameTo(video);
														android.os.Message message = handler.obtainMessage(
																3, video);
														Bundle bundle = new Bundle();
														bundle.putString(EXTRA_VIDEO_PATH, vp);
														message.setData(bundle);
														message.sendToTarget();
													}
												}
												// Reached only after a successful or empty response.
												try {
													output.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										};
										object.getDataInBackground(dataCallback);
									}else {
										try {
											output.close();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										temp.delete();
									}
								}
							});
				}
			}
		}.start();
	}
	
	/**
	 * Watches the main view's height. When the view is more than 100 dp shorter than its root
	 * view, the gift panel beside the video slides up and the horizontal row takes its place; when
	 * the height returns, the row is hidden and the panel slides back. layoutState, 0 or 1, makes
	 * each switch run once.
	 */
	class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private int layoutState;
		private View mainView;
		private Animation outAnimation;
		private Animation inAnimation;
		private Animation showAnimation;

		public GlobalLayoutListener(View main) {
			mainView = main;
		}

		@Override
		public void onGlobalLayout() {
			View view = mainView.findViewById(R.id.chat_gift_top);
			// With density 3 the threshold is 300 pixels: a 1920 pixel root and a 1500 pixel main
			// view give dh 420 and trigger the slide.
			int dh = mainView.getRootView().getHeight() - mainView.getHeight();
			if (dh > 100 * getResources().getDisplayMetrics().density&&!noVideo) {
				if (layoutState == 0) {
					layoutState = 1;
					listView.setSelection(listView.getCount()-1);
					// The animations are built once, with distances taken from the panel height at
					// the first switch.
					if (outAnimation == null) {
						outAnimation = new TranslateAnimation(0, 0, 0,
								-view.getHeight());
						outAnimation.setDuration(200);
						inAnimation = new TranslateAnimation(0, 0,
								-view.getHeight(), 0);
						inAnimation.setDuration(200);
						showAnimation = new AlphaAnimation(0, 1);
						showAnimation.setDuration(200);
						outAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
										// showHorGift also hides the panel's parent, which the
										// return path below checks for.
										showHorGift();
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
					View parent = (View) view.getParent();
						if (parent.getVisibility() == View.VISIBLE) {
							view.startAnimation(outAnimation);        	
						}
					}
				} else {
					// State 1 is reached only after the animations were built, so inAnimation is
					// set here.
					if (layoutState == 1) {
						layoutState = 0;
						listView.setSelection(listView.getCount()-1);
						App application = (App) getApplication();
						if (application.getVirGifts() != null
								&& application.getVirGifts().size() > 0) {
							ViewGroup viewGroup = (ViewGroup) mainView
									.findViewById(R.id.chat_hor_gift_parent);
							viewGroup.setVisibility(View.GONE);
						}
						View parent = (View) view.getParent();
						if (parent.getVisibility() == View.GONE){
							parent.setVisibility(View.VISIBLE);
							view.startAnimation(inAnimation);
						}
					}
				}
		}
	}
	
	/**
	 * Hides the parent of the gift panel beside the video and shows the horizontal gift row. The
	 * row is built only while it has no children: an optional work number label, up to four gift
	 * images with 10 dp margins, then the untagged shop image. Later calls only make it visible
	 * again.
	 */
	private void showHorGift() {
		App application = App.getInstance();
		View gp = mainView.findViewById(R.id.chat_gift_top);
		View viewGroup1 = (View) gp.getParent();
		viewGroup1.setVisibility(View.GONE);
		if (application.getVirGifts() != null
				&& application.getVirGifts().size() > 0) {
			ViewGroup viewGroup = (ViewGroup) mainView
					.findViewById(R.id.chat_hor_gift_parent);
			int childCount = viewGroup.getChildCount();
			if (childCount==0) {
				if (workNumber!=null) {
					TextView tv = new TextView(this);
					tv.setText("工号:"+workNumber);
					viewGroup.addView(tv);
				}
				int gift_pic_parent_height = getResources().getDisplayMetrics().heightPixels/4;
				int gift_pic_with = gift_pic_parent_height/4;
				// The height is set to a quarter of the screen while images are added, then
				// switched to wrap content below.
				viewGroup.getLayoutParams().height = gift_pic_parent_height;
				int len = application.getVirGifts().size()>4?4:application.getVirGifts().size();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gift_pic_with, gift_pic_with);
				float px = getResources().getDisplayMetrics().density*10;
				params.leftMargin = (int)(px);
				params.topMargin = params.leftMargin;
				params.bottomMargin = params.leftMargin;
				GiftClickListener l = new GiftClickListener();
				for (int i = 0; i < len; i++) {
					ImageView img = new ImageView(mainView.getContext());
					img.setOnClickListener(l);
					img.setTag(application.getVirGifts().get(i));
					String path = application.getVirGifts().get(i).getGiftPath();
					String name = path.substring(path.lastIndexOf('/')+1);
					File giftFile = new File(Common.getCacheDir(getApplicationContext(), "gift"), name);
					int horizontal = img
							.getContext()
							.getResources()
							.getDimensionPixelSize(
									R.dimen.horizontal_margin);
					int dsize = Common.getGiftPicSize(img.getContext(), horizontal)/2;
					Common.getAndSetImageBitmap(application, img, giftFile, path, dsize);
					viewGroup.addView(img,params);
				}
				ImageView img = new ImageView(mainView.getContext());
				img.setOnClickListener(l);
				img.setImageResource(R.drawable.gift_label1);
				viewGroup.addView(img,params);
			}
			viewGroup.setVisibility(View.VISIBLE);
			viewGroup.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			viewGroup.requestLayout();
		}
	}
}
