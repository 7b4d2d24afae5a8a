/*
 * Runs the launch screen by loading the member record on a background thread, from a cached file
 * or from the server. Unregistered devices are sent to a registration screen while the thread
 * blocks on the shared lock until the result comes back. The thread then stores the user in the
 * application object, starts the chat message service and opens NearServiceActivity once at least
 * 1.5 seconds have passed since loading began. The same thread goes on to refresh the head image,
 * industries, gifts, the CareJishi list and system settings, upload a saved error log and, if it
 * is not yet flagged as done, the device identity. UI work is posted to the handler, and
 * account-lock or forced-update replies end in dialogs that exit the process.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.hx.R;
import com.ralvatix.chat.service.ReceiverChatMessageService;
import com.ralvatix.common.ChatLoginThread;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.CareJishi;
import com.ralvatix.data.Gift;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.SystemData;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.ImageCache;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.czy.download.Download;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
	/**
	 * Holds the name input dialog built by the handler's fallback branch; the other dialogs in
	 * this class are local variables.
	 */
	private Dialog dialog;
	private String userName;//用户名字
	/**
	 * Set to true when the registration screen returns without the login flag, and forwarded to
	 * NearServiceActivity as the "reg" extra.
	 */
	private boolean reg;//是否注册
	/**
	 * Monitor that the auth thread waits on while the registration or login screen is open. It is
	 * woken by onActivityResult or by the name dialog's confirm button.
	 */
	private Object sync;
	/**
	 * True when the returned screen reports a login rather than a new registration; the auth
	 * thread then uploads the device identity instead of reporting the link person.
	 */
	private boolean toLogin;//去登陆
	private Double longitude , latitude;//经纬度
	private String position;
	/**
	 * Set when the returned screen gives a non-OK result, so the woken auth thread stops instead
	 * of continuing with no user.
	 */
	private boolean exit;
	private AsyncTask<Long, Integer, Integer> task;
	/**
	 * Copied from the member JSON "isfirst" only when that value is true, so once set it stays
	 * true; forwarded to NearServiceActivity.
	 */
	private boolean isFirstLogin = false;
	
	/**
	 * Created when the activity object is built, so it posts to the main thread. Code TO_LOGIN
	 * refreshes the main activity's page, code 2 shows a retry dialog, and any other code shows
	 * the name input dialog. Messages that arrive after the activity starts finishing are ignored.
	 */
	private Handler handler = new Handler (){

		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()){
				final App app = (App)getApplication();
				if(msg.what == TO_LOGIN){
					if(app.getMainActivity() != null)
						app.getMainActivity().setPageViewInfo(app);
				}else if (msg.what == 2) {
					final Dialog dialog = new Dialog(StartActivity.this , R.style.Dialog);
					dialog.setContentView(R.layout.dialog_sure_cancel);
					dialog.show();
					TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
					message.setText("验证登录信息失败，请确保网络通畅！");
					TextView sureText = (TextView)dialog.findViewById(R.id.dialog_sure);
					sureText.setText("重试");
					sureText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// Starts a new worker thread; the failed one has already returned, so
							// two auth threads do not overlap.
							authUserState();
						}
					});
					TextView cancelText = (TextView)dialog.findViewById(R.id.dialog_cancel);
					cancelText.setText("退出");
					cancelText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							StartActivity.this.finish();
						}
					});
				}else {
					// The dialog is not cancellable, so the user has to enter a name or open the
					// login screen.
					dialog = new Dialog(StartActivity.this , R.style.Dialog);
					dialog.setContentView(R.layout.input_name);
					dialog.show();
					dialog.setCancelable(false);
					
					// The invite code is prefilled only when it parses to a positive number. For
					// example "123" is shown, while "0", "abc" or an empty value leave the field
					// blank because a parse failure keeps 0.
					int link = 0;
					String linkPerson = Common.getLinePersonName(getBaseContext());
					try{
						link = Integer.valueOf(linkPerson);
					}catch(NumberFormatException e) {
						e.printStackTrace();
					}
					
					TextView linkText = (TextView)dialog.findViewById(R.id.input_link_code);
					linkText.setSelectAllOnFocus(true);
					if(link > 0) {
						linkText.setText(String.valueOf(link));
					}
					dialog.findViewById(R.id.start_have_account).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(StartActivity.this , LoginActivity.class);
							// Uses request code 1, the same code as the registration screen, so
							// its result goes through the same branch of onActivityResult.
							startActivityForResult(intent, 1);
						}
					});
					dialog.findViewById(R.id.input_name_over).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TextView nameText = (TextView)dialog.findViewById(R.id.input_name);
							// Whitespace-only input is rejected, but an accepted name is stored
							// untrimmed.
							if(nameText.getText().toString().trim().length() > 0) {
								userName = nameText.getText().toString();
								dialog.dismiss();
								// Wakes the auth thread blocked on sync.
								synchronized (sync) {
									sync.notify();
								}
							}else {
								Toast.makeText(v.getContext(), "留下你的大名，让我膜拜下吧！", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		}
		
	};
	
	/**
	 * Message code for refreshing the main activity's page after the user is known.
	 */
	private static final int TO_LOGIN = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start);
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		// The lock must exist before authUserState starts, because the worker thread may wait on
		// it.
		sync = new Object();
		authUserState();
		App.getInstance().setFirstStartApp(false);
		String uiInfo = "01,-1,";
		App.getInstance().saveUIString(uiInfo);
		// The stored username is read only so it can be logged.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  
		String username = sharedPreferences.getString("username", null);
		Logger.d("start user name = " + username);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only request code 1 is handled on success. The fields are assigned before notify, and
		// the shared monitor makes them visible to the woken auth thread.
		if(resultCode == Activity.RESULT_OK){
			
			if(requestCode == 1){
				// A login result sets only toLogin; any other OK result is treated as a new
				// registration, with name, position and coordinates taken from the extras
				// (coordinates default to 0).
				if(data != null && data.getBooleanExtra("login", false)){
					toLogin = true;
				}else{
					reg = true;
					userName = data.getStringExtra("name");
					longitude = data.getDoubleExtra("longitude", 0);
					latitude = data.getDoubleExtra("latitude" , 0);
					position = data.getStringExtra("position");
				}
				synchronized (sync) {
					sync.notify();
				}
			}
		}else{
			// Any non-OK result, whatever the request code, marks exit, releases the waiting
			// thread and closes this screen.
			exit = true;
			synchronized (sync) {
				sync.notify();
			}
			finish();
		}
		
	}
	
	public void OnDestroy()
	{
		super.onDestroy();
		
	}

	/**
	 * Passes the member ID, user name and user type to ReceiverChatMessageService as extras named
	 * memberID, userName and userType.
	 */
	private void startSomeService(String userName , int userType , int memberID){
		Logger.d("start remote service..."+userName);
		Intent intent = new Intent();
		intent.setClass(this, ReceiverChatMessageService.class);
		intent.putExtra("memberID", memberID);
		intent.putExtra("userName", userName);
		intent.putExtra("userType", userType);
		startService(intent);
	}
	
	
	
	
	/**
	 * Sends the local guid, build serial, wlan MAC and telephony device ID with action
	 * checkidentity, and returns the server's guid only when "success" is true. A failed parse or
	 * a false success returns null. It makes a network call, so it runs on the auth thread.
	 */
	private String checkMacInfo(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		MacUtil mac = new MacUtil();
		String checkInfo = Common.getNetString(getApplication(), "http://api.app.example/member.aspx", new String[]{"action","checkidentity","guid",Common.getGuid(this)
				,"cpuid",mac.getCpuInfo(),"netid",mac.getMac(),"udid",tm.getDeviceId()} , false);
		Logger.e(tm.getDeviceId() + "  " + mac.getMac() + "check mac info= "+checkInfo);
		String guid = null;
		try {
			JSONObject json = new JSONObject(checkInfo);
			if(json != null){
				boolean success = json.getBoolean("success");
				if(success){
					guid = json.getString("guid");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return guid;
	}
	
	
	
	
	/**
	 * Does all start-up work on a new thread. UI steps are posted to the handler, and the thread
	 * blocks only while the registration screen is open.
	 */
	private void authUserState(){
		new Thread(){public void run() {
			
			// This preference file keeps the "upload" flag, which records whether the device
			// identity has been sent.
			SharedPreferences shared = getSharedPreferences("temp_guid", MODE_PRIVATE);
			// Start time for the minimum splash duration checked before opening the next screen.
			long startTime = System.currentTimeMillis();
			String userString = null;
			final App app = (App)getApplication();
			
			File cacheDir = Common.getCacheDir(getApplicationContext(), "cache");
			File user_cache = new File(cacheDir , "user_cache");
			boolean netNotGood = false;
			/**缓存用户信息*/
			boolean netAuth = false;
			JSONObject obj = null;
			// A cached record is used for the fast path; a missing or empty cache file forces the
			// network lookup instead.
			if(user_cache.exists()){
				userString = Common.getStringFromFile(user_cache);
				if(userString == null || userString.length() == 0)
					netAuth = true;
				Logger.d("start cache user string ="+userString);
				
				try {
					obj = new JSONObject(userString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				netAuth = true;
			}
			
			if(netAuth){
				userString = Common.getMemberString();
				Logger.e(Common.getGuid(app)+" user info22 = "+userString);
				// A null reply, or one of two characters or fewer after trimming (such as "{}"),
				// counts as failure: the retry dialog is shown and this thread ends.
				if(userString == null || userString.trim().length() <= 2){
					handler.sendEmptyMessage(2);
					return;
				}
				try {
					obj = new JSONObject(userString);
					boolean first = obj.getBoolean("isfirst");
					if(first == true)
						isFirstLogin = obj.getBoolean("isfirst");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				// With a cached record, a second thread fetches a fresh one and polls every 100 ms
				// for the main activity, giving up after 1001 misses (about 100 seconds). Once the
				// main activity exists, it applies an update or lock reply, or replaces the user
				// info.
				new Thread(){
					public void run() {
					String userString = Common.getMemberString();
					Logger.d(Common.getGuid(app)+" start not auth get member"+userString);
					if(userString.length() > 0){
						int count = 0;
						do {
							if(App.getInstance().getMainActivity() != null){
								JSONObject obj = null;
								try {
									obj = new JSONObject(userString);
								}catch (JSONException e) {
									e.printStackTrace();
								}
								if(obj != null){
									// Defaults to true, so a reply without a "success" key is
									// treated as success (and "isfirst" is then not read).
									boolean success = true ;
									try {
										success = obj.getBoolean("success");
										boolean first = obj.getBoolean("isfirst");
										if(first == true)
											isFirstLogin = obj.getBoolean("isfirst");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if(!success){
										String type = null;
										try {
											type = obj.getString("type");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if("appver".equals(type)){
											mustUpdate(StartActivity.this);
											return;
										}else if ("lock".equals(type)) {
											String msg = null;
											try {
												msg = obj.getString("msg");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											final String message = msg;
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													// Built on the main activity, because this launch
													// screen may already have finished by the time the
													// reply is handled.
													final Dialog dialog = new Dialog(App.getInstance().getMainActivity() , R.style.Dialog);
													dialog.setContentView(R.layout.dialog_sure_cancel);
													dialog.show();
													dialog.setCancelable(false);
													TextView msgTv = (TextView) dialog.findViewById(R.id.dialog_message);
													msgTv.setText(message);
													dialog.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
													dialog.findViewById(R.id.dialog_sure).setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															dialog.dismiss();
															System.exit(0);
														}
													});

												}
											});
										}
										return;
									}
									Logger.d("not update ...");
									
									UserInfo userInfo = NearServiceActivity.getUserInfo(userString);
									// Waits until the outer thread has stored the cached user, so
									// this fresher record is stored after it and is not
									// overwritten.
									while(App.getInstance().getUserInfo() == null) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									App.getInstance().setUserInfo(userInfo);
								}
								break;
							}else{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								count ++;
							}
							
						} while (count <= 1_000);
					}
				}}.start();
				
			}
			
			// Retries the parse when the cached text failed to parse. If it still fails, the raw
			// text is reported to analytics and the branch at the end deletes the cache and closes
			// the screen.
			if(obj == null){
				try {
					obj = new JSONObject(userString);
				} catch (JSONException e) {
					MobclickAgent.reportError(App.getInstance(), userString);
				}
			}
			int userStatus = 0;
			if(obj != null){
				try {
					// A missing "status" key leaves 0, which is handled the same as an
					// unregistered device.
					userStatus = obj.getInt("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(userStatus == 0){
					String guid = checkMacInfo();
					// A null server guid, or one equal to the local guid, means the device needs
					// registration. A different guid means the server already knows this device,
					// so that guid is adopted and the member record is fetched again.
					if(guid == null || guid.equals(Common.getGuid(StartActivity.this))){
						Intent intent = new Intent(StartActivity.this , RegInputNameActivity.class );
						startActivityForResult(intent, 1);
						synchronized (sync) {
							try {
								// Blocks until onActivityResult or the name dialog calls notify.
								sync.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if(exit)
							return;
						userString = Common.getMemberString();
						try {
							obj = new JSONObject(userString);
							boolean first = obj.getBoolean("isfirst");
							if(first == true)
								isFirstLogin = obj.getBoolean("isfirst");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Logger.e("start activity..."+toLogin +"  "+longitude+"   "+latitude);
						// After a new registration the invite code is reported; after a login the
						// device identity is uploaded.
						if(!toLogin){
							shared.edit().putBoolean("upload", true);
							setLinkPerson();

						}else {
							updateMacInfoToNet(app);
						}
					}else {	
						Common.setGuid(app, guid);
						userString = Common.getMemberString();
						try {
							obj = new JSONObject(userString);
							boolean first = obj.getBoolean("isfirst");
							if(first == true)
								isFirstLogin = obj.getBoolean("isfirst");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Logger.d("after input name .." + userString);
				}
				String hxId = app.getHXId();
				Logger.d("save hx id = "+hxId);
				// Every branch runs chatLogin. When a stored ID exists but differs from the
				// current guid, the guid is saved as the new ID first.
				if(hxId == null || app.getPwd() == null){
					new ChatLoginThread().chatLogin();;
				}else{
					if(!hxId.equals(Common.getGuid(app))){
						app.saveHXId(Common.getGuid(app));
						ChatLoginThread chatLoginThread = new ChatLoginThread();
						chatLoginThread.chatLogin();
					}else{
						ChatLoginThread chatLoginThread = new ChatLoginThread();
						chatLoginThread.chatLogin();
					}
				}
				JSONObject msgObj = null;
				try {
					// Any reply with success false ends the thread. Type appver triggers the
					// forced update, type lock shows a dialog that exits the app, and other types
					// stop without any UI.
					boolean success = obj.getBoolean("success");
					if(!success){
						String type = obj.getString("type");
						if("appver".equals(type)){
							mustUpdate(StartActivity.this);
							return;
						}else if ("lock".equals(type)) {
							final String msg = obj.getString("msg");
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									final Dialog dialog = new Dialog(StartActivity.this , R.style.Dialog);
									dialog.setContentView(R.layout.dialog_sure_cancel);
									dialog.show();
									dialog.setCancelable(false);
									TextView msgTv = (TextView) dialog.findViewById(R.id.dialog_message);
									msgTv.setText(msg);
									dialog.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
									dialog.findViewById(R.id.dialog_sure).setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											System.exit(0);
										}
									});

								}
							});
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					msgObj = obj.getJSONObject("msg");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A record without a "msg" object deletes the cache, reports the guid and device
				// model, and exits the process.
				if(msgObj == null){
					user_cache.delete();
					MobclickAgent.reportError(App.getInstance(), "start auth user msg's json is null , app will exist."+Common.getGuid(App.getInstance())+" phone="+android.os.Build.MODEL);
					System.exit(0);
				}else{
					UserInfo info = NearServiceActivity.getUserInfo(userString);
					
					// The cache is written only when absent, so an existing cache file is not
					// refreshed here.
					if(!user_cache.exists()){
						try {
							Common.saveBuffer(user_cache, userString.getBytes());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					app.setUserInfo(info);
					startSomeService(info.getUserName(), info.getUserType(), info.getMemberID());
					Logger.d("start user phone = "+info.getPhone());
					final String phone = info.getPhone();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Posted so initICGApi runs on the main thread with the user's phone.
							app.initICGApi(phone);
						}
					});
					handler.sendEmptyMessage(TO_LOGIN);
					
					// Enforces a 1.5 second splash. For example, if loading took 600 ms the next
					// screen opens 900 ms later; at 1500 ms or more it opens at once.
					int costTime = (int) (System.currentTimeMillis() - startTime);
					if(costTime >= 1500){
						Intent intent2 = new Intent(StartActivity.this , NearServiceActivity.class);
						intent2.putExtra("reg", reg);
						intent2.putExtra("isFirstLogin", isFirstLogin);
						StartActivity.this.startActivity(intent2);
						finish();
					}else {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Intent intent2 = new Intent(StartActivity.this , NearServiceActivity.class);
								intent2.putExtra("reg", reg);
								intent2.putExtra("isFirstLogin", isFirstLogin);
								StartActivity.this.startActivity(intent2);
								finish();
							}
						}, 1500 - costTime);
					}
				
					if(info.getHeadPath() != null && info.getHeadPath().length() > 0){
						/**头像*/
						final File headImage = new File(Common.getCacheDir(app, "head"), Common.getGuid(app));
						String headPath = info.getHeadPath();
						// Only paths ending in png or jpg are handled. The image name is the text
						// from the last "/" (inclusive) up to the last "." (exclusive), so
						// "/head/abc.png" gives "/abc".
						if(headPath.toLowerCase().endsWith("png") || headPath.toLowerCase().endsWith("jpg")){
							String queryName = null;
							SQLiteDatabase sqLiteDatabase = ChatDB.getInstance(app).getDatabase();
							Cursor cursor = sqLiteDatabase.rawQuery("select image_name from head_image where guid=?", new String[]{Common.getGuid(app)});
							// If several rows match the guid, the last row's image_name is kept.
							while (cursor.moveToNext()) {
								queryName = cursor.getString(0);
							}
							cursor.close();
							final String dbName = queryName;
							Logger.d("startActivity db head name = "+dbName);
							final String name = headPath.substring(headPath.lastIndexOf("/") , headPath.lastIndexOf("."));
							boolean getNet = true;
							// A local file with no database row gets a row written (an update
							// first, then an insert if no row changed) and is used. A row with the
							// same name also reuses the file. A different name, or no local file,
							// leaves getNet true so the image is downloaded.
							if(headImage.exists()){
								if(dbName == null){
									ContentValues values = new ContentValues();
									values.put("user_name", userName);
									values.put("image_name", name);
									values.put("member_id", info.getMemberID());
									values.put("video_name", "");
									values.put("work_id", "");
									values.put("user_type", info.getUserType());
									values.put("shop_name", "");
									values.put("shop_address", "");
									int count = sqLiteDatabase.update("head_image", values, "guid=?", new String[]{Common.getGuid(app)});
									if(count == 0){
										values.put("guid", Common.getGuid(app));
										sqLiteDatabase.insert("head_image", null, values);
									}
									getNet = false;
									InputStream inputStream = null;
									try {
										inputStream = new FileInputStream(headImage);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
									Bitmap headBitmap = BitmapFactory.decodeStream(inputStream);
									app.setMyHeadImage(headBitmap);
								}else {
									if(dbName.equals(name)){
										getNet = false;
										InputStream inputStream = null;
										try {
											inputStream = new FileInputStream(headImage);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										Bitmap headBitmap = BitmapFactory.decodeStream(inputStream);
										app.setMyHeadImage(headBitmap);
									}
									
								}
							}
							if(getNet){
								// A relative path is joined to the media host.
								if(!headPath.startsWith("http")){
									headPath = "http://media.app.example"+headPath;
								}
								final int id = info.getMemberID();
								final String userName = info.getUserName();
								final int type = info.getUserType();
								// Requests the image scaled to at most 256x256 in ARGB_8888. On
								// success the head_image row is updated or inserted, then the
								// bitmap is written as a quality-100 PNG over the guid-named file.
								ImageRequest imageRequest = new ImageRequest(headPath , new Response.Listener<Bitmap>() {

									@Override
									public void onResponse(Bitmap response) {
										if(response != null){
											ChatDB chatDB = ChatDB.getInstance(app);
											if(dbName != null){
												chatDB.updateImageInfo(Common.getGuid(app), "image_name", name);
											}else {
												chatDB.insertImageInfo(Common.getGuid(app), userName, name, id, "", "", type, null, null);
											}
											OutputStream out = null;
											try {
												out = new FileOutputStream(headImage);
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
											if(out != null){
												response.compress(Bitmap.CompressFormat.PNG, 100, out);
											}
										}
									}
								}, 256, 256, Bitmap.Config.ARGB_8888, null);
								app.addRequest(imageRequest);
							}
						}
					}else{
						// With no head path, a bundled placeholder is cached under the key
						// "temp_head".
						ImageCache.getInstance().put("temp_head", BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect));
					}
					
			
				}
				
				
				/**虚拟礼物*/
				File virGiftCache = new File(cacheDir , "vir_gift");
				/**关注技师缓存*/
				File realCareCache = new File(cacheDir , "care_jishi");
				/**系统设置缓存*/
				File realConfigCache = new File(cacheDir , "sys_config");
				
				initAllBusiness();
				// netNotGood is set to false at the top of the thread and not changed, so the
				// network branch below is the one that runs.
				if(netNotGood){
					userString = Common.getStringFromFile(virGiftCache);
					app.setVirGifts(getVirGifts(userString));
					if(userStatus == 2){
						userString = Common.getStringFromFile(realCareCache);
						app.setCareJishis(getCareJishis(userString));
					}
					app.setSysConfig(getSystemConfig(Common.getStringFromFile(realConfigCache)));
				}else{
					String address = "/gift.aspx";
					userString = Common.getNetString(getApplication(), "http://api.app.example"+address, new String[] {"action" , "getallgiftv"});
					Logger.d("gift = " +userString);
					// An empty gift reply falls back to the cached file; a non-empty one replaces
					// the cache.
					if(userString.length() == 0){
						userString = Common.getStringFromFile(virGiftCache);
					}else{
						try {
							Common.saveBuffer(virGiftCache, userString.getBytes());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					app.setVirGifts(getVirGifts(userString));
					// Status 2 also loads the CareJishi list, which is cached only when it parses
					// to at least one entry.
					if(userStatus == 2){
						String care = Common.getNetString(getApplication(), "http://api.app.example/member.aspx", new String[]{"action","concernlist"});
						Logger.d("care jishi"+care);
						List<CareJishi> list = getCareJishis(care);
						app.setCareJishis(list);
						if(list.size() > 0){
							try {
								Common.saveBuffer(realCareCache, care.getBytes());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}
					userString = Common.getNetString(getApplication(), "http://api.app.example/member.aspx", new String[]{"action","getconfig"},false);
					app.setSysConfig(getSystemConfig(userString));
					// The settings reply is cached whether or not it parsed.
					try {
						Common.saveBuffer(realConfigCache, userString.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				/**上传错误日志*/
				File errorPath;
				// The log directory is on external storage when it is mounted, otherwise in the
				// app's internal cache.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					errorPath = new File(Environment.getExternalStorageDirectory(), "ralvatix.err");
				}else{
					File baseDir = StartActivity.this.getApplicationContext().getCacheDir(); 
					errorPath = new File(baseDir , "ralvatix.err");
				}
				
				if(!errorPath.exists())errorPath.mkdir();
			
				File file = new File(errorPath , "gzy_error.txt");
				// When a saved error log exists, the thread waits 10 seconds and then uploads it
				// with the OS version, device model and app version. The file is deleted whatever
				// the reply.
				if(file.exists()){
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String errorString = Common.getStringFromFile(file);
					String version = "";
					try {
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					userString  = Common.getNetString(StartActivity.this.getApplication(), "http://log.app.example/method/applog.aspx", new String []{"action" , "error" , "appname","gzy","osname","android",
							"osversion" , android.os.Build.VERSION.SDK_INT+"" , "modelnumber",android.os.Build.MODEL,"app"
							,"gzy","appver",version ,"error" ,errorString },false);
					Logger.d("upload error 22" + userString);
					file.delete();
					
				}
				/**设备信息未上传成功时上传*/
				if(!shared.getBoolean("upload", false)){
					updateMacInfoToNet(app);
				}
			}else{
				// Reached when no member JSON could be parsed: the cache is removed, the screen
				// closes and a toast is posted.
				if(user_cache != null && user_cache.exists())user_cache.delete();
				finish();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "验证用户信息出现问题，请重试！", Toast.LENGTH_LONG).show();
						
					}
				});
			}
			
		};
		// Reads the stored invite code and does nothing unless it parses to a positive number.
		// Otherwise a new thread waits 2 seconds, sends setlink, and on success stores the
		// returned member_name as the current user's link man.
		private void setLinkPerson() {
			String linkPerson = Common.getLinePersonName(getBaseContext());
			int link = 0;
			try{
				link = Integer.valueOf(linkPerson);
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
			if(link > 0) {
				final int linkP = link;
				new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String linkString =	Common.getNetString(App.getInstance(), "http://api.app.example/system.aspx",
								new String[] {"action" , "setlink" , "invitecode" , String.valueOf(linkP)});
						try {
							JSONObject obj = new JSONObject(linkString);
							boolean success = obj.getBoolean("success");
							if(success){
								String name = obj.getString("member_name");
								App.getInstance().getUserInfo().setLinkMan(name);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					};
				}.start();
			}
			
		};
		
		// Sends the CPU serial, wlan MAC, device ID and guid with action updateidentity. The
		// "upload" flag is committed only when the reply contains the text "true" anywhere, so it
		// is retried on later starts until that happens.
		private void updateMacInfoToNet(App app) {
			MacUtil mac = new MacUtil();
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String macToNet = Common.getNetString(app, "http://api.app.example/member.aspx", new String [] {
					"action" , "updateidentity" ,"cpuid",mac.getCpuInfo() ,
					"netid" , mac.getMac() , "udid"  ,tm.getDeviceId() ,"guid",Common.getGuid(app) });
			if(macToNet.contains("true")) {
				SharedPreferences shared = getSharedPreferences("temp_guid", MODE_PRIVATE);
				shared.edit().putBoolean("upload", true).commit();
			}
			Logger.d("upload mac info .."+macToNet);
		}
		
	}.start();
}
	
	/**
	 * 强制更新
	 * @param context
	 */
	private void mustUpdate(Context context){
		// Downloads a small JSON file (5 second read timeout) and parses it with fastjson to get
		// "url". The blocking dialog is shown only when that URL starts with "http", which also
		// covers https. It runs on the auth thread and posts the dialog to the handler.
		byte[] byteVer = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL("https://oss.aliyuncs.com/example-bucket/chat_update.txt");
			connection  = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			byteVer = Common.readAll(inputStream);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String updateUrl = null;
		if(byteVer != null && byteVer.length > 0){
			String  jsonString = new String(byteVer);
			com.alibaba.fastjson.JSONObject json =null;
			try {
				json = com.alibaba.fastjson.JSONObject.parseObject(jsonString);
				System.out.println("json version = "+json.getIntValue("version"));
				updateUrl = json.getString("url");
			} catch (com.alibaba.fastjson.JSONException e) {
				e.printStackTrace();
			}
		}
	
		Logger.e("must update .."+updateUrl);
		if(updateUrl != null && updateUrl.startsWith("http")){
			final String url = updateUrl;
			handler.post(new Runnable() {
			
				@Override
				public void run() {
					final Dialog dialog = new Dialog(context, R.style.Dialog);
					dialog.setContentView(R.layout.dialog_sure_cancel);
					dialog.setCancelable(false);
					dialog.show();
					final TextView message = (TextView)dialog.findViewById(R.id.dialog_message);
					message.setText("应用需要更新才能使用");
					TextView cancelText = (TextView)dialog.findViewById(R.id.dialog_cancel);
					cancelText.setText("退出");
					cancelText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							System.exit(0);
						}
					});
					TextView sureText = (TextView)dialog.findViewById(R.id.dialog_sure);
					sureText.setText("更新");
					sureText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Hides the update button so a second tap cannot start another
							// download.
							v.setVisibility(View.INVISIBLE);
							message.setText("正在下载，请稍候...");
							Download.getInstance(context).download(url, R.drawable.icon, "过足瘾");
						}
					});
				}
			});
		}
	}
	/**
	 * 获取系统配置
	 * @param configString
	 * @return
	 */
	private SystemData getSystemConfig(String configString) {
		// Starts from SystemData(10, 10000). Second values for light_to_dark and dark_to_light are
		// converted to milliseconds, so a key_value of 5 becomes 5000. A null or unparsable string
		// keeps the defaults, and an error partway through the array keeps the entries already
		// applied.
		Logger.d("system config = "+configString);
		SystemData systemData = new SystemData(10, 10000);
		if(configString != null){
			try {
				JSONArray configArray = new JSONArray(configString);
				for (int i = 0; i < configArray.length(); i++) {
					JSONObject json = configArray.getJSONObject(i);
					if(json.getString("key_name").equals("light_to_dark")){
						systemData.setLightToDark(json.getInt("key_value") * 1000);
					}else if (json.getString("key_name").equals("dark_to_light")) {
						systemData.setDrakToLight(json.getInt("key_value") * 1000);
					}else if (json.getString("key_name").equals("skill_value")) {
						systemData.setSkill_value(json.getString("key_value"));
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		return systemData;
	}

	/**
	 * Returns an empty list for null input; on a parse error, the entries built before it are
	 * kept. create_time is converted with Common.getNetTime.
	 */
	private List<CareJishi>  getCareJishis(String userString){
		List<CareJishi> cares = new ArrayList<CareJishi>();
		CareJishi care;
		if(userString != null){
			try {
				JSONArray carArray = new JSONArray(userString);
				if(carArray != null && carArray.length() > 0){
					for (int i = 0; i < carArray.length(); i++) {
						JSONObject json = carArray.getJSONObject(i);
						care = new CareJishi(json.getInt("concern_id")
								,json.getInt("member_id")
								,json.getInt("friend_id"),json.getString("friend_name")
								,json.getString("friend_guid")
								,json.getString("friend_video")
								,json.getString("friend_photo")
								,json.getString("friend_shop")
								,json.getString("work_id"),
								json.getString("friend_signature"),
								Common.getNetTime(json.getString("create_time")));
						if(care != null)cares.add(care);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cares;
	}
	/**
	 * Static so it can be called from elsewhere. The industry list is always stored, even when
	 * empty, but it is cached to bus_cache only when at least one entry parsed.
	 */
	public static void initAllBusiness() {
		//更新行业
		String busString = Common.getNetString(App.getInstance(), "http://api.app.example/shop.aspx",
				new String[]{"action","getindustrys"},false);
		Logger.d("bus = "+busString);
		List<HangYe> hangyes = getHangYeInfos(busString);
		if(hangyes.size() > 0){
			File busCache = new File(Common.getAppCache(App.getInstance(), "cache"), "bus_cache");
			try {
				Common.saveBuffer(busCache, busString.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		App.getInstance().setHangyes(hangyes );
	}
	/**
	 * Expects an object with a "msg" array. audio_file and prize_times are optional and read
	 * together, so if audio_file is missing the rate stays 0 even when prize_times is present.
	 */
	private List<Gift> getVirGifts(String userString){
		List<Gift> virGifts = new ArrayList<Gift>();
		Gift gift = null;
		if(userString != null){
			JSONObject gifstObj = null;
			String filed = "image_path";
			try {
				gifstObj = new JSONObject(userString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(gifstObj != null){
				try {
					JSONArray msgArrays = gifstObj.getJSONArray("msg");
					for (int i = 0; i < msgArrays.length(); i++) {
						JSONObject json = msgArrays.getJSONObject(i);
						gift = new Gift(json.getInt("gift_v_id"), json.getInt("gift_v_kind_id"), 
								json.getString("gift_v_name"), json.getString(filed), 
								json.getInt("v_money"));
						int rate = 0;
						try {
							gift.setAudioName(json.getString("audio_file"));
							rate = json.getInt("prize_times");
						}catch (JSONException e) {
							e.printStackTrace();
						}
						gift.setRate(rate);
						virGifts.add(gift);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
		return virGifts;
	}
	/**
	 * Builds one HangYe per array element from industry_id and industry_name; if parsing fails,
	 * the entries read so far are returned.
	 */
	public static List<HangYe> getHangYeInfos(String hangye) {
		List<HangYe> hangyes = new ArrayList<HangYe>();
		HangYe hangYe;
		try {
			JSONArray array = new JSONArray(hangye);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				hangYe = new HangYe(json.getInt("industry_id"),json.getString("industry_name"), null);
				hangyes.add(hangYe);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return hangyes;
	}
	/**
	 * Cancels task if set, then starts a background search for an installer file, moved to the
	 * webroot cache as xijiao_ plus the current member ID plus ".apk". The member ID is read from
	 * the application's user info.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task != null)
			task.cancel(true);
		new Thread() {
			
			public void run() {
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File webRoot = new File(Common.getCacheDir(App.getInstance(), "webroot") , "xijiao_"+App.getInstance().getUserInfo().getMemberID()+".apk");
					File yuyouRootPath = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/");
					// First checks the Download folder for files whose name starts with
					// "baodianxijiao".
					if(yuyouRootPath.exists()){
						File []files = yuyouRootPath.listFiles();
						if(files != null){
							String fileName ;
							for (File file : files) {
								fileName = file.getName().toLowerCase();
								if(file.isFile() && fileName.startsWith("baodianxijiao")){
									file.renameTo(webRoot);
								}
							}
						}
					}
				
					// If nothing was moved, a second download folder is searched by name
					// fragments. If the target is still missing, the thread waits 60 seconds and
					// then searches all of external storage for a matching apk, catching
					// OutOfMemoryError from that search.
					if(!webRoot.exists()){
						//百度手机助手
						String path = Environment.getExternalStorageDirectory().getPath() + "/baidu/AppSearch/downloads/";
						yuyouRootPath = new File(path);
						if(yuyouRootPath.exists()){
							File []files = yuyouRootPath.listFiles();
							if(files != null){
								String fileName ;
								for (File file : files) {
									fileName = file.getName().toLowerCase();
									if(file.isFile() && (fileName.contains("xijiao") || fileName.contains("guozuyin") || fileName.contains("com.ralvatix.chat.hx"))){
										file.renameTo(webRoot);
									}
								}
							}
						}
						
						if(!webRoot.exists()) {
							try {
								Thread.sleep(1000 * 60);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							File file = null;
							try {
								file = Common.findAllDirByName(Environment.getExternalStorageDirectory(),new String[]{"xijiao","com.ralvatix.chat.hx","guozuyin"},"apk",0);
							}catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
							
							Logger.d("start find apk ="+file);
							if(file != null){
								file.renameTo(webRoot);
							}
						}
						
						
					}
				}
			};
		}.start();
		
	}
	public static class MacUtil{
		public String getMac(){
			String str = "";
			try {
				// Reads the wlan0 hardware address from sysfs and uses only the first line.
				Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
				InputStreamReader ir = new InputStreamReader(pp.getInputStream());
				LineNumberReader input = new LineNumberReader(ir);
				
				while(str != null){
					
					str = input.readLine();
					if(str != null){
						// Colons are removed, and the address is returned only if some character
						// differs from the first. For example "02:00:00:00:00:00" gives
						// "020000000000", while "00:00:00:00:00:00" or an empty line gives null.
						String macSerial = str.trim().replaceAll(":", "");
						for (int i = 1; i < macSerial.length(); i++) {
							if(macSerial.charAt(0) != macSerial.charAt(i)){
								return macSerial;
							}
						}
						break;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		/**
		 * 获取设备序列号
		 * @return
		 */
		public String getCpuInfo(){
			String cpuSerial = null;
			// Returns Build.SERIAL, which is sent as "cpuid" in the identity requests.
			cpuSerial = Build.SERIAL;
			return cpuSerial;
		}
	}
	
}
