/*
 * Shows a chat contact's profile screen. It reads the contact's details from intent extras, or
 * from the local is_care row when no parcel is passed, and fills in the counters, the last-active
 * time, and either a shop section or a consumer label. A picture wall is shown from a per-contact
 * file cache at once and then replaced by a network result. Share buttons build a card and send a
 * snapshot of it, and the call button posts one request. An options dialog holds follow and
 * blacklist checkboxes; toggling one sends the change to the server on a background thread and, on
 * success, updates the local database or the chat SDK blacklist. The static walls array is shared
 * by the cache loader, the network task, the grid adapter and the wall viewer.
 */
package com.ralvatix.hx.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.App;
import com.ralvatix.chat.ShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.PictureWallTool;
import com.ralvatix.component.WebImageViewPS;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.data.ShowUserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.db.JishiShopInfo;
import com.ralvatix.score.zone.PersonSettingActivity;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the change listener for the two dialog checkboxes. Its onClick override handles the
 * dialog buttons and the "more" text, which are all registered with this.
 */
public class UserInfoActivity extends TopBackActivity implements
		CompoundButton.OnCheckedChangeListener {

	private PictureWallTool wallTool = new PictureWallTool();

	
	/**
	 * Holds the two views of one grid cell and is stored as the cell's tag, so a recycled cell
	 * skips findViewById.
	 */
	static class ViewHolder {
		WebImageViewPS vedio_img;
		ImageView iv_vedio_img_icon;
	}

	private GridView grid;
	/**
	 * Static, so it outlives this screen and is replaced wholesale rather than edited. The grid
	 * adapter, the item click handler and the wall viewer intent all read whatever array is
	 * current.
	 */
	public static PersonSettingActivity.Wall[] walls;
	private Adapter mAdapter;
	/**
	 * Side length in pixels of one square grid cell, set in initPictureWall before the adapter is
	 * created.
	 */
	private int pictureSize;
	private CheckBox cb_dialog_userinfo_attention;
	private CheckBox cb_dialog_userinfo_blacklist;
	private Dialog dialog;
	private TextView tv_show_user_more ;
	/**
	 * Gift and care counts kept from the profile info so the share card can show the same numbers.
	 */
	private int gift;
	private int care;

	private String userName;
	private String shopName;
	private String shopAddress;
	private String workNumber;

	/**
	 * Contact id from the "chatTo" extra; it keys every database query, the wall cache file and
	 * the server requests.
	 */
	private String guid;

	/**
	 * Filled only from a matching jishi_shop row, so it stays null for consumers or unknown shops;
	 * the shop name click then does nothing.
	 */
	private String shopID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_show);
		// Empties the static array so pictures from the profile shown last are not displayed for
		// this contact.
		walls = new PersonSettingActivity.Wall[0];
		Intent intent = getIntent();
		userName = intent.getStringExtra("chat_name");
		
		initTop(userName);

		guid = intent.getStringExtra("chatTo");
		workNumber = intent.getStringExtra("work_id");

		final TextView careNumber = (TextView) findViewById(R.id.dialog_care_number);
		final TextView giftNumber = (TextView) findViewById(R.id.dialog_gift_number);

		tv_show_user_more = (TextView) findViewById(R.id.tv_show_user_more);
		tv_show_user_more.setOnClickListener(this);
		// The checkboxes are created inside initDialog, so this call must come before they are set
		// from info further down; their listeners are set after that, so setting them sends nothing.
		initDialog();
		// A parcel passed by the caller wins; the local table is only consulted when none was
		// sent.
		ShowUserInfo info = intent.getParcelableExtra("info");

		if (info == null) {
			ChatDB helper = ChatDB.getInstance(this);
			SQLiteDatabase db = helper.getDatabase();
			// Columns are read by position: gift, care, minutes ago, and the care flag, where 1
			// means followed. The blacklist flag is always false on this path.
			Cursor cursor = db
					.rawQuery(
							"select gift , care ,_minute ,is_care from is_care where guid = ?",
							new String[] { guid });
			if (cursor.moveToNext()) {
				info = new ShowUserInfo(cursor.getInt(0), cursor.getInt(1),
						cursor.getString(2), cursor.getInt(3) == 1, false);
			}
			cursor.close();
		}
		
		if (info != null) {
			Logger.d("user info minute =" + info.getMinuteAgo());
			// Converts the minutes value to a coarse label. For example 45 gives "45" plus the
			// minutes suffix, 90 gives 90/60 = 1 plus the hours suffix, and 3000 gives 3000/1440 =
			// 2 plus the days suffix. A value that does not parse falls back to 1 minute.
			if(info.getMinuteAgo() != null && info.getMinuteAgo().length() > 0){
				int desMin = 1;
				try {
					desMin = Integer.valueOf(info.getMinuteAgo());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// One hour is 60 minutes and one day is 1440 minutes; integer division truncates,
				// so 119 minutes still reads as 1 hour.
				int hour = 1 * 60 ;
				int day = 24 * hour;
				String temp  = "";
				if(desMin < hour){
					temp  = desMin + "分钟前";
				}else if(desMin < day){
					temp  = desMin /  hour + "小时前";
				}else{
					temp  = desMin / day + "天前";
				}
				TextView tv_dialog_min_ago = (TextView) findViewById(R.id.dialog_min_ago);
				tv_dialog_min_ago.setText(temp);
			}
			
			

			// The label always mirrors the checked state; onCheckedChanged keeps them in step
			// afterwards.
			cb_dialog_userinfo_attention.setChecked(info.isFocus());
			cb_dialog_userinfo_attention.setText(info.isFocus() ? "取消关注" : "关注");
			cb_dialog_userinfo_blacklist.setChecked(info.isBlacklist());
			cb_dialog_userinfo_blacklist.setText(info.isBlacklist() ? "取消拉黑" : "拉黑");
			gift = info.getGiftNumber();
			care = info.getCareNumber();
			careNumber.setText(String.valueOf(care));
			giftNumber.setText(String.valueOf(gift));
		} else {
			careNumber.setVisibility(View.INVISIBLE);
			giftNumber.setVisibility(View.INVISIBLE);
		}
		cb_dialog_userinfo_attention.setOnCheckedChangeListener(this);
		cb_dialog_userinfo_blacklist.setOnCheckedChangeListener(this);

		shopName = intent.getStringExtra("shopName");
		shopAddress = intent.getStringExtra("shopAddress");

		// Same extra as guid; kept as a final local so the shop query below can use it.
		final String chatTo = intent.getStringExtra("chatTo");

		TextView signature = (TextView) findViewById(R.id.dialog_head_sign);
		String sign = intent.getStringExtra("sign");
		signature.setText(sign);

		TextView dialog_head_workid = (TextView) findViewById(R.id.dialog_head_workid);
		String bottomRightString = null;
		final View jishi_parent = findViewById(R.id.jishi_parent);
		// A non-empty shop name marks the contact as shop staff and shows the shop block with the
		// work number. Otherwise the block is hidden and a consumer label is shown.
		if (shopName != null && shopName.length() != 0) {
			final TextView dialog_head_address = (TextView) findViewById(R.id.dialog_head_address);

			final TextView dialog_head_shop_name = (TextView) findViewById(R.id.dialog_head_shop_name);

			dialog_head_shop_name.setText(shopName);
			dialog_head_address.setText(shopAddress);

			bottomRightString = "工号:" + workNumber;

			// If no jishi_shop row matches, Double.MIN_VALUE stays in both coordinates and is what
			// the map screen receives.
			double longitude = Double.MIN_VALUE;
			double latitude = Double.MIN_VALUE;
			String shop_phone = null;

			SQLiteDatabase db = JishiShopInfo.getInstance()
					.getWritableDatabase();
			// select * is read by index, so this relies on the table order: longitude at 1,
			// latitude at 2, phone at 3, shop id at 4.
			Cursor cursor = db.rawQuery(
					"select * from jishi_shop where guid = ?",
					new String[] { chatTo });
			if (cursor.moveToNext()) {
				longitude = cursor.getDouble(1);
				latitude = cursor.getDouble(2);
				shop_phone = cursor.getString(3);
				shopID = cursor.getString(4);
			}
			cursor.close();
			// Final copies are needed because the click listeners below capture them.
			final double la = latitude;
			final double lo = longitude;
			final String tel = shop_phone;

			// Tapping the address opens the map screen with the shop's coordinates.
			dialog_head_address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent secIntent = new Intent(v.getContext(),
							BaiduMapActi.class);
					secIntent.putExtra("longitude", lo);
					secIntent.putExtra("latitude", la);
					startActivity(secIntent);
				}
			});
			dialog_head_shop_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The shop screen is opened only when a shop row was found; the ShopInfo is
					// built from the stored name and address plus the row's id, coordinates and
					// phone.
					if (UserInfoActivity.this.shopID != null) {

						Intent secIntent = new Intent(v.getContext(),
								ShopActivity.class);

						ShopInfo info = new ShopInfo(
								UserInfoActivity.this.shopName,
								Integer.valueOf(UserInfoActivity.this.shopID),
								UserInfoActivity.this.shopAddress, "");

						info.setLatitude(la);
						info.setLongitude(lo);
						info.setPhone(tel);
						Logger.d("shop click ..." + tel + "  "
								+ info.getPhone());

						secIntent.putExtra("shop_info", info);
						startActivity(secIntent);
					}
				}
			});

		} else {
			bottomRightString = "消费者";
			jishi_parent.setVisibility(View.GONE);
		}
		// Shows either the work number for staff or the consumer label.
		dialog_head_workid.setText(bottomRightString);
		// Runs after the dialog and the header are set up; it creates the adapter that later
		// notify calls use.
		initWall(guid);

		// All four buttons share one listener that switches on the view id.
		findViewById(R.id.head_call).setOnClickListener(buttonClickListener);
		findViewById(R.id.show_share_gzy).setOnClickListener(buttonClickListener);
		findViewById(R.id.show_share_qq).setOnClickListener(buttonClickListener);
		findViewById(R.id.show_share_wx).setOnClickListener(buttonClickListener);
	}

	/**
	 * The grid and adapter must be created first, because both the cache load and the network task
	 * call mAdapter. The cached JSON for this guid is shown synchronously, and the network
	 * response replaces it only if it holds at least one entry.
	 */
	private void initWall( String guid) {
		initPictureWall(guid);
		// The cache file is named by guid inside the app's "wall" cache directory, one file per
		// contact.
		final File wallCache = new File(Common.getAppCache(getApplicationContext(), "wall"), guid); 
		if(wallCache.exists()){
			String s = Common.getStringFromFile(wallCache);
			if(s!=null){
				try {
					JSONObject json = new JSONObject(s);
					JSONArray jsonArr = json.getJSONArray("item");
					// The array is sized from "item". If parsing stops part way, the unfilled
					// slots stay null, and getView skips null entries.
					walls = new PersonSettingActivity.Wall[jsonArr.length()];
					for (int i = 0; i < jsonArr.length(); i++) {
						PersonSettingActivity.Wall w = new PersonSettingActivity.Wall();
						JSONObject object = jsonArr.getJSONObject(i);
						w.id = object.getInt("photo_id");
						w.path = object.getString("image_path");
						w.image_path_thumbnail = object
								.getString("image_path_thumbnail");
						w.video_image_path = object.getString("video_image_path");
						w.good_num = object.getInt("good_num");
						w.bad_num = object.getInt("bad_num");
						w.report_num = object.getInt("report_num");

						// check_type is optional; when it is missing the entry keeps the field's
						// default and is drawn as a picture.
						try {
							w.check_type = object.getInt("check_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						walls[i] = w;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		
		// The fetch and parse run off the main thread; onPostExecute then swaps the array on the
		// main thread, where the adapter reads it.
		new AsyncTask<Void, Void, PersonSettingActivity.Wall[]>() {
			@Override
			protected PersonSettingActivity.Wall[] doInBackground(Void... params) {
				App app = App.getInstance();
				String s = Common.getNetString(app,
						"http://api.example/photo.aspx", new String[] {
								"action", "getall", "userguid", guid, });
				Logger.d("user info wall =" + s);
				PersonSettingActivity.Wall[] ws = null;
				try {

					// Parses the same shape as the cached file, so the raw response string can be
					// saved and re-read later.
					JSONObject json = new JSONObject(s);
					JSONArray jsonArr = json.getJSONArray("item");
					ws = new PersonSettingActivity.Wall[jsonArr.length()];
					for (int i = 0; i < jsonArr.length(); i++) {
						PersonSettingActivity.Wall w = new PersonSettingActivity.Wall();
						JSONObject object = jsonArr.getJSONObject(i);

						w.id = object.getInt("photo_id");
						w.path = object.getString("image_path");
						w.image_path_thumbnail = object
								.getString("image_path_thumbnail");
						w.video_image_path = object
								.getString("video_image_path");
						w.good_num = object.getInt("good_num");
						w.bad_num = object.getInt("bad_num");
						w.report_num = object.getInt("report_num");
						
						try {
							w.check_type = object.getInt("check_type");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						ws[i] = w;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// ws becomes non-null once the "item" array has been read, and only then is the
				// raw response written to the cache file for next time.
				if(ws != null){
					try {
						Common.saveBuffer(wallCache, s.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return ws;
			}

			@Override
			protected void onPostExecute(PersonSettingActivity.Wall[] result) {
				// A null or empty result leaves the cached pictures in place, so a failed request
				// never blanks the grid.
				if (result != null && result.length != 0) {
					walls = result;
					mAdapter.notifyDataSetChanged();
				}
			}

		}.execute();
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void setHeadWall(View userHeadParent, String guid) {
		String filHead = getIntent().getStringExtra("path");
		String temp = null;
		File file = null;
		InputStream oInputStream = null;
		if (filHead != null && filHead.length() > 0) {

			// For a URL, temp is the text from the last '/' up to the last '.', so ".../ab12.png"
			// gives "/ab12". Any other value is used as is and is also turned into an upload path.
			if (filHead.startsWith("http")) {

				temp = filHead.substring(filHead.lastIndexOf('/'),
						filHead.lastIndexOf('.'));
			} else {
				temp = filHead;
				filHead = "/upload/images" + filHead
						+ ".png";
			}

			// External app storage is preferred; if it is unavailable, a private app directory is
			// used.
			File dir = getExternalFilesDir("big_head");
			if (dir == null || !dir.exists()) {
				dir = getDir("big_head", MODE_PRIVATE);
			}

			file = new File(dir, guid);

			ChatDB helper = ChatDB.getInstance(this);
			SQLiteDatabase db = helper.getDatabase();
			Cursor cursor = db.rawQuery(
					"select image_name from big_head where guid = ?",
					new String[] { guid });
			// The file is thrown away when the big_head table has no row for this guid, or when
			// the stored image name differs from temp. This stops an outdated picture from being
			// shown.
			if (cursor.getCount() == 0) {
				if (file.exists()) {
					file.delete();
				}
			} else {
				cursor.moveToNext();
				String headHashName = cursor.getString(0);
				if (!temp.equals(headHashName)) {
					if (file.exists()) {
						file.delete();
					}
				}
			}
			cursor.close();

			if (file.exists()) {
				try {
					oInputStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// setBackground exists only from API 16 on, so older devices use the older
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16) {
					userHeadParent.setBackgroundDrawable(new BitmapDrawable(
							BitmapFactory.decodeStream(oInputStream)));
				} else {
					userHeadParent.setBackground(new BitmapDrawable(
							getResources(), BitmapFactory
									.decodeStream(oInputStream)));
				}
			} else {
				// Without a current file, the in-memory image cached under guid is used instead.
				if (Build.VERSION.SDK_INT < 16) {
					userHeadParent.setBackgroundDrawable(new BitmapDrawable(
							ImageCache.getInstance().get(guid)));
				} else {
					userHeadParent.setBackground(new BitmapDrawable(
							getResources(), ImageCache.getInstance()
									.get(guid)));
				}

			}
		} else {
			// An empty or missing path shows the placeholder head drawable.
			userHeadParent.setBackgroundResource(R.drawable.temp_head_rect);
		}

	}

	/**
	 * Looks an image up in the memory cache by the last path segment, then by that name plus
	 * "thum", and then on disk. It downloads the image only when no file exists yet.
	 */
	private void getHeadImage(String path, final ImageView imageView) {

		String name = path.substring(path.lastIndexOf('/') + 1);

		Bitmap headImage = ImageCache.getInstance().get(name);

		if (headImage == null) {
			headImage = ImageCache.getInstance().get(name + "thum");
		}
		
		if (headImage == null) {

			File dir = Common.getAppCache(imageView.getContext(), "wall");
			final File file = new File(dir, name);
			// The empty file is created before the request as a marker that a download is under
			// way; a later call that finds the file but cannot decode it waits instead of starting
			// another request.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Screen width is used as both the maximum width and the maximum height of the
				// decoded bitmap.
				int wid = imageView.getResources().getDisplayMetrics().widthPixels;

				Logger.d("wall pic path = " + path);

				if (path != null) {
					String url = path;

					// Relative paths are resolved against the media host; full URLs are used
					// unchanged.
					if (!path.startsWith("http")) {
						url = "http://media.example" + path;
					}

					ImageRequest request = new ImageRequest(url,
							new Response.Listener<Bitmap>() {

								@SuppressLint("NewApi")
								@Override
								public void onResponse(Bitmap response) {
									Logger.d("wall onResponse =" + response
											+ imageView);
									// On success the bitmap goes to the view, to the memory cache
									// and, as PNG, over the marker file. A null bitmap or an error
									// deletes the marker so a later call can retry.
									if (response != null) {
										if (imageView != null) {
											imageView.setImageBitmap(response);
										}
										ImageCache.getInstance().put(name,
												response);
										OutputStream outputStream = null;
										try {
											outputStream = new FileOutputStream(
													file);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										if (outputStream != null) {
											response.compress(
													Bitmap.CompressFormat.PNG,
													100, outputStream);
										}
									} else {
										file.delete();
									}
								}
							},

							wid, wid, Bitmap.Config.ARGB_8888,
							new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									file.delete();
								}

							});
					App.getInstance().addRequest(request);

				}
				return;
			} else {

				BitmapFactory.Options opts = new BitmapFactory.Options();
				headImage = BitmapFactory.decodeFile(file.getAbsolutePath(),
						opts);

				String loaclString = name;

				// A file that does not decode is taken to be a marker from a download in progress.
				// The task polls the memory cache every 100 ms, up to 10 times (about one second),
				// and shows the bitmap if the download puts it there.
				if (headImage == null) {
					// The file exists but is still being written; poll the cache for a while
					new AsyncTask<Void, Void, Bitmap>() {
						int count = 0;

						@Override
						protected Bitmap doInBackground(Void... params) {
							while (count < 10) {
								count++;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								Bitmap bitmap = ImageCache.getInstance().get(
										name);
								if (bitmap != null) {
									return bitmap;
								}
							}
							return null;
						}

						protected void onPostExecute(Bitmap result) {
							if (result != null) {
								imageView.setImageBitmap(result);
							}
						};
					}.execute();
					return;
				} else {
					// A decoded disk image is put in the memory cache so the next lookup skips the
					// file.
					ImageCache.getInstance().put(loaclString, headImage);
				}
			}
		}

		imageView.setImageBitmap(headImage);
	}
	
	/**
	 * Shows a business-card dialog. On confirm it snapshots the card, saves it as a JPEG,
	 * registers it with the media store and sends it to the target chosen by kind: 0 and 1 are
	 * outside apps named by package and class, and 2 is an in-app screen that also gets guid.
	 */
	private void showShareView(final int kind){
		 final Dialog dialog = new Dialog(this, R.style.Dialog);
		 dialog.setContentView(R.layout.dialog_share_mingpian);
		 dialog.show();
		 
		 ImageView head = (ImageView) dialog.findViewById(R.id.mp_head);
		 View infoParent = dialog.findViewById(R.id.left_info_parent);
		 ViewGroup.LayoutParams lp = head.getLayoutParams();
		 int measuredWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		 // The head image takes 3/5 of the dialog width and half of it as height; for a 500 px
		 // dialog that is 300 by 250.
		 int w = measuredWidth * 3 / 5;
		 int h = measuredWidth / 2;
		 lp.height = h;
		 lp.width = w;
		 head.setLayoutParams(lp);
		 android.view.ViewGroup.LayoutParams params = head.getLayoutParams();
		 lp.height = h;
		 infoParent.setLayoutParams(params);
		 
		 TextView tv_mingpian_name = (TextView) dialog.findViewById(R.id.mingpian_name);
		 tv_mingpian_name.setText(userName);
		 
		 TextView mingpian_workID = (TextView) dialog.findViewById(R.id.mingpian_workID);
		 mingpian_workID.setText("工号:" + workNumber);
		 
		 TextView mingpian_gift = (TextView) dialog.findViewById(R.id.mingpian_gift);
		 mingpian_gift.setText(String.valueOf(gift));
		 
		 TextView mingpian_gift1 = (TextView) dialog.findViewById(R.id.mingpian_care);
		 mingpian_gift1.setText(String.valueOf(care));
		 
		 TextView tv_mingpian_shop_name = (TextView) dialog.findViewById(R.id.mingpian_shop_name);
		 TextView tv_mingpian_shop_address = (TextView) dialog.findViewById(R.id.mingpian_shop_address);
		
		 // Shop lines appear only for staff contacts, matching the rule used in onCreate.
		 if(shopName != null && shopName.length() > 0){
			 tv_mingpian_shop_name.setText(shopName);
			 tv_mingpian_shop_address.setText(shopAddress); 
		 }else{
			 tv_mingpian_shop_name.setVisibility(View.GONE);
			 tv_mingpian_shop_address.setVisibility(View.GONE);
		 }
		 dialog.findViewById(R.id.mingpian_cancel_share).setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		 dialog.findViewById(R.id.mingpian_sure_share).setOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					 // Writing the snapshot needs mounted external storage; otherwise only a toast
					 // is shown.
					 String state = Environment.getExternalStorageState();  
					 if(state.equals(Environment.MEDIA_MOUNTED)){
						 // The drawing cache of share_parent gives a bitmap of the card exactly as
						 // displayed.
						 View view = dialog.findViewById(R.id.share_parent);
						 view.setDrawingCacheEnabled(true);  
						 view.buildDrawingCache(true);  
						 Bitmap bitmap = view.getDrawingCache();  

						 if(bitmap != null){
							 String name = "share_mp.jpg";
							 File root = Environment.getExternalStorageDirectory();  
							 // Always the same file name at the storage root, so each share
							 // overwrites the previous card.
							 File temp = new File(root , name );
							 Logger.d("share mp path = " + temp);
							 OutputStream stream = null;
							 try {
								stream = new FileOutputStream(temp);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							 if(stream != null){
								 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);  
							 }
							 

							 // Inserting the file into MediaStore makes it visible to other apps
							 // through the gallery index.
							 ContentValues values = new ContentValues(7);  
							 values.put(MediaStore.Images.Media.TITLE, name);  
							 values.put(MediaStore.Images.Media.DISPLAY_NAME, name);  
							 values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());  
							 values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  
							 values.put(MediaStore.Images.Media.DATA, temp.getAbsolutePath());  
							 getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
							 Uri fromFile = Uri.fromFile(temp);
							 Logger.e("insert cr = " + fromFile);

							 Intent startApp = new Intent();
							 // Sets the explicit target component; the data URI, action, type and
							 // stream extra below apply to every kind.
							 switch (kind) {
							case 0:
								 startApp.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
								break;
							case 1:
								 startApp.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
								 break;
							case 2:
								 startApp.setClassName(getPackageName(), "com.ralvatix.ui.tools.ShareToFriend");
								 startApp.putExtra("guid", guid);
								 break;
							}
							 
							 startApp.setData(fromFile);
							 startApp.setFlags(50331648);
							 
							 startApp.setAction(Intent.ACTION_SEND);
							 startApp.setType("image/*");
							 startApp.putExtra(Intent.EXTRA_STREAM, fromFile);
							 // If the target app is not installed or its component is gone, the
							 // exception is caught and a failure toast is shown.
							 try {
								//此处就从相应的应用分发
								 v.getContext().startActivity(startApp);
							} catch (ActivityNotFoundException e) {
								//有异常说明未安装 or 该应用的入口更改了
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "分享失败，未找到应用！", Toast.LENGTH_LONG).show();
							}
							 
						 }
					 }else{
							Toast.makeText(getApplicationContext(), "无存储卡，无法分享！", Toast.LENGTH_LONG).show();
					}  
					
					// Runs whether or not sharing worked, so the card closes after any confirm.
					dialog.dismiss();
			}
		});
	}
	
	/**
	 * Maps the three share button ids to kinds 0 (wx), 1 (qq) and 2 (gzy). The call button posts a
	 * call request with the shop id and guid, then disables and dims itself, so it can be pressed
	 * only once while this screen is open.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.show_share_wx:
				showShareView(0);
				break;
			case R.id.show_share_qq:
				showShareView(1);
				break;
			case R.id.show_share_gzy:
				showShareView(2);
				break;
				
				
			case R.id.head_call:
				App.getInstance().addNetPoll("http://api.example/minister.aspx", new String[]{
						"action","call",
						"shopid",shopID,
						"guid",guid, 
						
				});
				App.getInstance().saveUIString("82_5");
				
				v.setClickable(false);
				v.setEnabled(false);
		        // View.setAlpha exists from API 11 on; older devices dim the ImageView's drawable
		        // instead, on the 0–255 scale.
		        if (Build.VERSION.SDK_INT >= 11) {
		        	v.setAlpha(0.2f);
				}else{
					((ImageView)v).getDrawable().setAlpha(66);
				}
				 
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Creates the grid, its adapter and its click handler, and sizes the grid height from the
	 * current walls.
	 */
	private void initPictureWall( final String guid) {
		grid = (GridView) findViewById(R.id.gv_friends_wall);

		// Four cells share the screen width with five margins, one on each side and three between
		// them. For example, a 1080 px screen with 20 px margins gives (1080 - 100) / 4 = 245 px
		// per cell.
		pictureSize = (getResources().getDisplayMetrics().widthPixels - 5
				* getResources().getDimensionPixelSize(R.dimen.horizontal_margin)) / 4;

		// More than three pictures get two rows plus two margins of height; otherwise one row is
		// shown.
		if (walls != null && walls.length > 3) {
			ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
			layoutParams.height = pictureSize * 2
					+ getResources().getDimensionPixelSize(
							R.dimen.horizontal_margin) * 2;
			grid.setLayoutParams(layoutParams);
		} else {
			ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
			layoutParams.height = pictureSize;
			grid.setLayoutParams(layoutParams);
		}
		mAdapter = new Adapter();
		grid.setAdapter(mAdapter);

		// Opens the wall viewer with the whole current array, the tapped position as a string, and
		// the contact guid.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this,
						UserInfoWallActivity.class);
				intent.putExtra("walls", walls);
				intent.putExtra("index", "" + arg2);
				intent.putExtra("guid", guid);
				startActivity(intent);
			}
		});

	}

	/**
	 * Reads the static walls array on every call, so replacing the array and calling
	 * notifyDataSetChanged is enough to refresh the grid.
	 */
	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return walls == null ? 0 : walls.length;
		}

		@Override
		public Object getItem(int position) {
			return walls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			// New cells get a pictureSize square layout and a holder; reused cells get their
			// holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.person_setting_picture_list_item, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(pictureSize, pictureSize);
				convertView.setLayoutParams(params);

				holder = new ViewHolder();

				holder.vedio_img = (WebImageViewPS) convertView
						.findViewById(R.id.vedio_img);
				holder.iv_vedio_img_icon = (ImageView) convertView
						.findViewById(R.id.iv_vedio_img_icon);
				convertView.setTag(holder);
			}
			if (holder == null) {
				holder = (ViewHolder) convertView.getTag();
			}

			if (walls != null && walls.length != 0) {
				if (walls[position] != null) {
					String url = walls[position].image_path_thumbnail;
					// check_type 2 marks a video entry
					if (walls[position].check_type == 2) {
						String video_image_path = walls[position].video_image_path;
						holder.vedio_img.load(video_image_path, R.drawable.vedio_show_img);
						holder.iv_vedio_img_icon.setVisibility(View.VISIBLE);
					} else {
						holder.vedio_img.load(url);
						holder.iv_vedio_img_icon.setVisibility(View.GONE);
					}
				}
			} else {
				// With no wall entries the cell shows the signed-in user's own head image.
				holder.vedio_img.setImageBitmap(App.getInstance().getMyHeadImage());
			}

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_layout:
			dismiss();
			break;
		case R.id.btn_userinfo_recommend:
			Toast.makeText(this, "推荐给朋友", Toast.LENGTH_SHORT).show();
			dismiss();
			break;
		case R.id.login_cancel:
			dismiss();
			break;
		case R.id.tv_show_user_more:
			showDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_userinfo_attention:
			Logger.d("care focus change = " + isChecked);
			String jisCare = "true";
			cb_dialog_userinfo_attention.setText("取消关注");
			if (!isChecked) {
				jisCare = "false";
				cb_dialog_userinfo_attention.setText("关注");
			}

			final String concernFlag = jisCare;

			// The current chat activity is cast to MyChatCopy so it can reflect the new follow
			// state at once.
			if (App.getInstance().getChatActivity() != null) {
				((MyChatCopy) App.getInstance().getChatActivity())
						.setShowUserCare(isChecked);
			}
			new Thread() {
				public void run() {
					ChatDB helper = ChatDB.getInstance(getApplicationContext());
					SQLiteDatabase db = helper.getDatabase();
					Cursor cursor = db
							.rawQuery(
									"select member_id from head_image where guid =?",
									new String[] { guid });
					// member_id 0 means no head_image row exists for this guid; no request is sent
					// in that case.
					int id = 0;
					if (cursor.moveToNext()) {
						id = cursor.getInt(0);
					}
					if (id != 0) {
						String careString = Common.getNetString(App
								.getInstance(),
								"http://api.example/member.aspx",
								new String[] {

								"action", "concern", "memberid",
										String.valueOf(App.getInstance()
												.getUserInfo().getMemberID()),
										"friendid", String.valueOf(id),
										"isconcern",concernFlag });
						Logger.d("user info care = " + careString);
						try {
							JSONObject json = new JSONObject(careString);
							// The local care flag is changed only after the server reports
							// success, so a failed request leaves the database as it was.
							if (json.getBoolean("success")) {
								ChatDB
										.getInstance(getApplicationContext())
										.updateCare(guid, isChecked);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();

			dismiss();

			break;
		case R.id.cb_userinfo_blacklist:
			Toast.makeText(this, "拉黑", Toast.LENGTH_SHORT).show();
			Logger.d("care focus change = " + isChecked);
			String blackListFlag = "true";
			cb_dialog_userinfo_blacklist.setText("取消拉黑");
			if (!isChecked) {
				blackListFlag = "false";
				cb_dialog_userinfo_blacklist.setText("拉黑");
			}

			final String jobblack = blackListFlag;
			if (App.getInstance().getChatActivity() != null) {
				((MyChatCopy) App.getInstance().getChatActivity())
						.setShowUserBlacklist(isChecked);
			}
			new Thread() {
				public void run() {
					ChatDB helper = ChatDB.getInstance(getApplicationContext());
					SQLiteDatabase db = helper.getDatabase();
					Cursor cursor = db.rawQuery("select member_id from head_image where guid =?", new String[]{guid});
					int id = 0;
					if(cursor.moveToNext()){
						id = cursor.getInt(0);
					}
					// Without a member id there is no server id to put on the blacklist, so the
					// thread ends here.
					if(id == 0){
						return;
					}
					// Uses the same isconcern parameter name as the follow request, carrying the
					// blacklist flag.
					String careString = Common.getNetString(App.getInstance(), "http://api.example/member.aspx",
							new String[] { "action", "blacklist", "memberid",
									String.valueOf(App.getInstance()
											.getUserInfo().getMemberID()),"blackid",
									String.valueOf(id), "isconcern",jobblack });
					try {
						JSONObject json = new JSONObject(careString);
						// After the server accepts, the user is also added to (or taken off) the
						// chat SDK blacklist.
						if (json.getBoolean("success")) {
							try {
								if ("true".equals(jobblack)) {
									EMContactManager
											.getInstance()
											.addUserToBlackList(
													guid + "",
													true);
								} else {
									EMContactManager.getInstance().deleteUserFromBlackList(guid + "");
								}
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();

			dismiss();

			break;
		}

	}

	/**
	 * Creates the dialog on first use; later calls only show the same instance again.
	 */
	public void showDialog() {
		initDialog();
		dialog.show();
	}

	/** 创建自定义Dialog **/
	private void initDialog() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.custom_dialog);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Offsets for the window position; MATCH_PARENT width means the x offset has little
			// visible effect.
			lp.x = 120;// 新位置X坐标
			lp.y = 100;// 新位置Y坐标
			window.setAttributes(lp);

			// 刚创建的Dialog设置为自定义的Dialog
			dialog.setContentView(R.layout.custom_dialog);

			cb_dialog_userinfo_attention = (CheckBox) dialog
					.findViewById(R.id.cb_userinfo_attention);

			cb_dialog_userinfo_blacklist = (CheckBox) dialog
					.findViewById(R.id.cb_userinfo_blacklist);
			dialog.findViewById(R.id.btn_userinfo_recommend)
					.setOnClickListener(this);
			dialog.findViewById(R.id.login_cancel).setOnClickListener(this);
			dialog.findViewById(R.id.dialog_layout).setOnClickListener(this);
		}
	}

	/**
	 * Safe to call when the dialog was never created or is already hidden; both checkbox handlers
	 * call it.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
