/*
 * Android Application subclass that configures third-party services at startup and holds
 * process-wide state that other classes reach through getInstance(). onCreate stores the static
 * instance and looks up this process's name. If a name is found, it sets up cloud storage,
 * analytics, the crash handler, the Easemob chat SDK and the image loader. Incoming chat messages
 * go through the notify listener: isOrderMessage and then receiveGift decide whether ring() plays,
 * the sender's display name is upserted into head_image, and the main activity is told. Lazy
 * getters create the bookings queue, bills map, network pool, request queue and user info on first
 * use.
 */
package com.ralvatix.chat;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVOSCloud;
import com.ralvatix.chat.hx.R;
import com.ralvatix.chat.service.HeartService;
import com.ralvatix.common.Common;
import com.ralvatix.common.PlaySound;
import com.ralvatix.common.SharedUtils;
import com.ralvatix.custom.ICGApiUtil;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.CareJishi;
import com.ralvatix.data.ComeBookInfo;
import com.ralvatix.data.Gift;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.LoadFirstData;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.data.SystemData;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.dialog.YuyueDialog;
import com.ralvatix.netpoll.NetPool;
import com.ralvatix.util.EnvironmentShare;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
	private final static String DATE_STR = "yyyyMMddkkmmss";

	/**
	 * Assigned in onCreate; getInstance() returns null before that has run.
	 */
	private static App app;
	
	private SystemData sysConfig;
	private List<ComeBookInfo> comeBooks;
	private Map<String,OrderInfo> bills;
	private static boolean isFisrtLogin=false;
	private boolean firstStartApp;
	private LoadFirstData firstData;
	private HeartService heartService;
	private String desString;
	private NearServiceActivity mainActivity;
	private com.ralvatix.hx.chat.ChatActivity chatActivity;
	private NetPool mNetPool;
	private boolean chatLogined=true;
	private List<CareJishi> careJishis;
	private Bitmap myHeadImage;
	private UserInfo userInfo;
	private ICGApiUtil icgApiUtil;
	private YuyueDialog yuyueDialog;
	private List<Gift> virGifts;
	/**
	 * Boxed on purpose: null means the preference has not been read yet, and isNoMsgNotify loads
	 * and caches it on first call.
	 */
	private Boolean noMsgNotify;
	private RequestQueue mQueue;
	
	private Ringtone ring;
	
	private List<HangYe> hangyes;
	
	/**
	 * Implemented in the native library that the constructor loads; onCreate calls
	 * getAVODPassword, so the library must already be loaded by then.
	 */
	public native String getCode();
	private native String getAVODPassword();
	public native String getPassword();
	
	public App(){
		System.loadLibrary("importance");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d("app oncreate ....");
		app=this;
		firstStartApp=true;
		int pid=android.os.Process.myPid();
		String processAppName=getAppName(pid);
		// For a process whose name is not an installed package name, such as a "package:service"
		// process, getApplicationInfo throws inside getAppName, null comes back and the setup
		// below is skipped.
		if(processAppName!=null && processAppName.equals("")==false){
			AVOSCloud.initialize(this, "YOUR_AVOS_APP_ID",getAVODPassword());
			MobclickAgent.setDebugMode(false);
			MobclickAgent.setCatchUncaughtExceptions(false);
			// 600000 ms is ten minutes of background time before analytics starts a new session.
			MobclickAgent.setSessionContinueMillis(600000);
			// Installed before chat and image loader setup, so exceptions thrown by those steps
			// already reach CrashHandler.
			CrashHandler.getInstance().init(this);
			initChat();	
			initImageLoader();
		}
	}
	
	/**
	 * Three loader threads at priority NORM_PRIORITY - 2 (5 - 2 = 3), with newest requests served
	 * first (LIFO). Memory cache is 2 MB (2*1024*1024 bytes) of weak references. Disk cache is up
	 * to 50 MB or 150 files, named by MD5 of the image URI. Connect timeout is 5 s and read
	 * timeout 30 s. The built config is also returned to the caller.
	 */
	public ImageLoaderConfiguration initImageLoader(){
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.discCache(new UnlimitedDiscCache(new File(EnvironmentShare.CACHE_URL), new Md5FileNameGenerator()))
		.denyCacheImageMultipleSizesInMemory() 
		.discCacheFileCount(150) 
		.tasksProcessingOrder(QueueProcessingType.LIFO) 
		.memoryCacheSize(1024*1024*2)
		.discCacheSize(1024*1024*50)
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		.imageDownloader(new BaseImageDownloader(this,5*1000,30*1000))
		.memoryCache(new WeakMemoryCache())
		.threadPoolSize(3)
		
		.build();
		ImageLoader.getInstance().init(config); 
		
		return config;
	}
	
	/**
	 * 返回用户登录码
	 */
	public String getLoginCode(){
		return "2937ABB53C93EED1E5E151AC7906B35131E8BF6CD946CD1B133363B255AEAAD54EB84D3684CD51E3";
	}
	
	public ICGApiUtil getICGApi(){
		return this.icgApiUtil;
	}
	
	/**
	 * Uses a direct HttpURLConnection until initICGApi has created icgApiUtil; after that, every
	 * connection comes from icgApiUtil.getConnection.
	 */
	public URLConnection getProxyUrlConnection(String url) throws MalformedURLException, IOException{
		URLConnection connection;
		if (icgApiUtil == null) {
			connection=(HttpURLConnection) new URL(url).openConnection();
		}else {
			connection=icgApiUtil.getConnection(url);
		}
		return connection;
	}
	
	/**
	 * Reuses an existing util and re-runs init with the new phone on every call.
	 */
	public void initICGApi(String phone){
		if (icgApiUtil == null) {
			icgApiUtil=new ICGApiUtil(this);
		}
		icgApiUtil.init(phone);
	}
	
	/**
	 * EMChat must be initialised before getChatOptions is read; the listeners set here are what
	 * route new messages and notification taps back into this class.
	 */
	private void initChat(){
		EMChat.getInstance().init(this);
		EMChat.getInstance().setDebugMode(false);
		EMChat.getInstance().setAutoLogin(true);
		EMChatOptions options=EMChatManager.getInstance().getChatOptions();
		// Contact invitations are not accepted automatically.
		options.setAcceptInvitationAlways(false);
		options.setNotifyText(new OnMessageNotifyListener() {
			
			@Override
			public String onSetNotificationTitle(EMMessage message) {
				//自定义标题,new Message.getFrom()为发送人
				return null;
			}
			
			@Override
			public int onSetSmallIcon(EMMessage message) {
				//设置小图标，这里为默认
				return 0;
			}
			
			// Order and gift messages play their own sounds inside isOrderMessage and receiveGift,
			// so the default ring plays only when neither handles the message. The returned
			// status-bar text is "name:digest".
			@Override
			public String onNewMessageNotify(EMMessage message) {
				//设置状态栏的消息提示，可以根据message的类型做相应提示
				if (!App.getInstance().isOrderMessage(null,message, message.getFrom(),false)) {
					if (!App.getInstance().receiveGift(message)) {						
						ring();
					}
				}
				MessageBody body=message.getBody();
				Logger.d("body?"+body);
				String content=null;
				if (body instanceof TextMessageBody) {
					TextMessageBody tmb=(TextMessageBody) body;
					content=tmb.getMessage();
				}
				String showName=null;
				try {
					// When the chat_name attribute is absent the exception is caught and showName
					// stays null for the steps below.
					showName=message.getStringAttribute("chat_name");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				String from=message.getFrom();
				SQLiteDatabase db=ChatDB.getInstance(app).getDatabase();
				ContentValues values=new ContentValues(1);
				values.put("user_name", showName);
				// Acts as an upsert keyed by sender guid: update first, and insert a new row only
				// when no row matched.
				int update=db.update("head_image", values, " guid = ?", new String[]{message.getFrom()});
				if (update == 0) {
					db.execSQL("insert into head_image (guid,user_name) values (?,?)", new Object[]{message.getFrom(), showName});
				}
				// mainActivity is set only through setMainActivity, so with no registered activity
				// the message is only stored and notified.
				if (mainActivity != null) {
					mainActivity.doComeMessage(message.getFrom(),showName,null,0, false);
					if (from.equals("shop") == false) {
						if (from == "shop") {
							
						}
					}
				}
				return showName+":"+NearServiceActivity.getMessageDigest(message, App.this);
			}

			@Override
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
				//设置最新消息的提示
				String notify=null;
				// Traced: 1 user and 1 message gives "Name:digest"; 1 user and 3 messages gives
				// "Name发来3条消息"; 2 users and 5 messages gives "2个用户发来5条消息".
				if (fromUsersNum == 1) {
					String showName=null;
					try {
						showName=message.getStringAttribute("chat_name");
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					if (messageNum == 1) {
						notify=showName+":"+NearServiceActivity.getMessageDigest(message, App.this);
					}else{
						notify=showName+"发来"+messageNum+"条消息";
					}
				}else{
					notify=fromUsersNum+"个用户发来"+messageNum+"条消息";
				}
				return notify;
			}
		});
		options.setNoticedByVibrate(true);
		options.setUseSpeaker(true);
		
		// SDK sound is turned off; the audible alert comes from ring() in onNewMessageNotify,
		// which honours isNoMsgNotify.
		options.setNoticeBySound(false);
		options.setNoticedByVibrate(true);
		
		options.setOnNotificationClickListener(new OnNotificationClickListener() {
			
			@Override
			public Intent onNotificationClick(EMMessage message) {
				// Tapping a notification opens NearServiceActivity with the sender in chat_to and
				// chat_name. NEW_TASK is required because the intent is built from the application
				// context, and CLEAR_TOP with SINGLE_TOP reuses an instance already on top.
				Intent intent=new Intent(getApplicationContext(), NearServiceActivity.class);
				intent.putExtra("chat_to", message.getFrom());
				String showName=null;
				try {
					showName=message.getStringAttribute("chat_name");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				intent.putExtra("chat_name", showName);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				return intent;
			}
		});
		EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());
	}
	
	public void saveUIString(String ui){
		// Records an analytics event whose id is the given string.
		MobclickAgent.onEvent(this, ui);
	}
	
	/**
	 * Returns early when notifications are muted. The Ringtone is cached after the first
	 * successful lookup. If the system notification tone is unavailable, the raw send sound is
	 * copied once into a cache file "ring" in a single read of in.available() bytes and played
	 * from there; an existing file is reused.
	 */
	public void ring(){
		if (isNoMsgNotify()) {
			return;
		}
		if (ring == null) {
			ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		if (ring == null) {
			File cacheDir=Common.getAppCache(this, null);
			OutputStream out=null;
			File ringFile=new File(cacheDir, "ring");
			if (ringFile.exists() == false) {
				try {
					out = new FileOutputStream(ringFile);
					InputStream in=getResources().openRawResource(R.raw.send);
					if (in != null) {
						byte[] buffer=new byte[in.available()];
						in.read(buffer);
						out.write(buffer);
						in.close();
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ring=RingtoneManager.getRingtone(this, Uri.fromFile(ringFile));
		}
		ring.play();
	}
	
	public static boolean isFisrtLogin() {
		return isFisrtLogin;
	}
	
	public static void setIsFisrtLogin(boolean isFisrtLogin) {
		App.isFisrtLogin = isFisrtLogin;
	}
	
	/**
	 * Process-wide handler built as a lazy singleton; init stores the context and registers it as
	 * the default handler for all threads. On a crash it builds a text report, sends it to
	 * analytics, writes it to a file, relaunches StartActivity and kills the process.
	 */
	static class CrashHandler implements Thread.UncaughtExceptionHandler{
		private static CrashHandler crashHandler;
		private Context mContext;
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ChatDB.getInstance(mContext).choseDB();
			Writer info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);
			ex.printStackTrace(printWriter);
			Throwable cause=ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			String result=info.toString();
			PackageInfo packageInfo=null;
			try {
				packageInfo=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String ver=null;
			if (packageInfo != null) {
				ver=packageInfo.versionName;
			}
			
			// Prefixes the version name, so version "1.0" gives "1.0/java.lang..."; if the package
			// lookup failed, the prefix is "null/".
			result=ver+"/"+result;
			printWriter.close();
			MobclickAgent.reportError(mContext, result);
			
			File saveDir=null;
			// Writes to external storage when it is mounted, otherwise to the app cache dir.
			// FileOutputStream truncates, so each crash overwrites gzy_error.txt.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				saveDir=new File(Environment.getExternalStorageDirectory(),"ralvatix.err");
			}else{
				File cache=mContext.getCacheDir();
				saveDir=new File(cache, "ralvatix.err");
			}
			if (saveDir.exists() == false) {
				saveDir.mkdir();
			}
			File saveFile=new File(saveDir, "gzy_error.txt");
			OutputStream out=null;
			try {
				out=new FileOutputStream(saveFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (out != null) {
				try {
					out.write(result.getBytes());
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// NEW_TASK is needed to start an activity from a non-activity context. The process is
			// then killed, so the restart begins with fresh static state.
			Intent intent = new Intent(mContext, StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		public void init(Context context){
			mContext=context;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		
		public CrashHandler(){
			
		}

		public static CrashHandler getInstance() {
			if (crashHandler == null) {
				crashHandler=new CrashHandler();
			}
			return crashHandler;
		}
		
	}
	
	//连接到环信监听事件
	class MyConnectionListener implements EMConnectionListener{

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(int error) {
			// Only this error code triggers a reaction: NearServiceActivity is opened with
			// conflict=true. Every other disconnect code is ignored.
			if (error==-1014) {
				//聊天服务器在此用户账号上进行了另一地点的登录
				Intent intent=new Intent(app, NearServiceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("conflict", true);
				startActivity(intent);
			}
		}
	}
	
	public boolean isChatLogined() {
		return chatLogined;
	}

	public void setChatLogined(boolean chatLogined) {
		this.chatLogined = chatLogined;
	}
	
	
	/**
	 * Falls back to SystemData(10,100) until setSysConfig supplies a value.
	 */
	public SystemData getSysConfig() {
		if (sysConfig == null) {
			sysConfig=new SystemData(10,100);
		}
		return sysConfig;
	}
	
	/**
	 * A message counts as an order when its chat_kind attribute equals "order"; the method then
	 * returns true whatever the tag. Tag 1 is a new booking, shown in a dialog only when
	 * showDialog is true and a context is given, and queued otherwise; the notify listener passes
	 * null and false, so it always queues. Tag 3 drops the sender's bill and closes any open
	 * booking dialog.
	 */
	public boolean isOrderMessage(Context context,EMMessage emm,String from, boolean showDialog){
		String kind=null;
		try {
			kind=emm.getStringAttribute("chat_kind");
		} catch (EaseMobException e1) {
			e1.printStackTrace();
		}
		if ("order".equals(kind)) {
			if (isNoMsgNotify()) {
				
			}else{
				PlaySound playSound = new PlaySound();
				playSound.playOrderCome(getApplicationContext());
			}
			// If chat_tag is missing, tag stays 0 and neither branch runs.
			int tag=0;
			try {
				tag=emm.getIntAttribute("chat_tag");
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			if (tag == 1) {
				if (showDialog && context != null) {
					// Precondition: tag-1 order messages carry a TextMessageBody, otherwise this
					// cast throws.
					yuyueDialog=new YuyueDialog(context, new ComeBookInfo(from,((TextMessageBody)emm.getBody()).getMessage()));
				}else {
					addComeBook(new ComeBookInfo(from,((TextMessageBody)emm.getBody()).getMessage()));
				}
			}else if (tag == 3) {
				App.getInstance().removeBill(from);
				if(yuyueDialog != null){
					yuyueDialog.dismiss();
					yuyueDialog = null;
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the "0001gift" attribute as ";"-separated fields: index 1 is the gift id and index 2
	 * the score. For "a;7;20", 20 is added to the user's VScore, gift sound 7 plays unless muted,
	 * and the gift is saved. Returns false only when the attribute is absent, so the caller rings.
	 * Fewer than three fields, or a bad id, return true with nothing recorded. A bad score counts
	 * as 0.
	 */
	public boolean receiveGift(EMMessage message){
		String content=null;
		try {
			content=message.getStringAttribute("0001gift");
		} catch (EaseMobException e1) {
			e1.printStackTrace();
		}
		if (content != null) {
			String[] contents=content.split(";");
			if (contents != null && contents.length > 2) {
				int score=0;
				try {
					score=Integer.valueOf(contents[2]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				int id;
				try {
					id=Integer.valueOf(contents[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return true;
				}
				// getUserInfo never returns null here, because it substitutes a placeholder.
				UserInfo info=App.getInstance().getUserInfo();
				info.setVScore(info.getVScore()+score);
				if (!isNoMsgNotify()) {
					new PlaySound().playReceiverGift(this, id);
				}
				Logger.d("gift "+message.getFrom()+"  "+score);
				ChatDB.getInstance(this).saveReceiverGift(message.getFrom(), id, score);
			}
			return true;
		}
		return false;
	}
	
	public String getUserName(){
		return Common.getGuid(this);
	}

	public void setSysConfig(SystemData sysConfig) {
		this.sysConfig = sysConfig;
	}
	
	/**
	 * Deduplicates by chat username. Returns 0 when a booking from that user is already queued,
	 * otherwise the new queue size; the first add to an empty queue returns 1.
	 */
	public int addComeBook(ComeBookInfo comeBook) {
		if (comeBooks == null) {
			comeBooks = new ArrayList<ComeBookInfo>();
		}
		for(ComeBookInfo info : comeBooks){
			if (info.getChatUsername().equals(comeBook.getChatUsername())) {
				//如果这条预约已存在,则不添加
				return 0;
			}
		}
		comeBooks.add(comeBook);
		return comeBooks.size();
	}
	
	/**
	 * Precondition: addComeBook must have run first, because comeBooks is created only there.
	 */
	public void removeComeBook(ComeBookInfo book){
		comeBooks.remove(book);
	}
	
	/**
	 * Dequeues in arrival order: removes and returns the oldest booking, or null when none is
	 * queued.
	 */
	public ComeBookInfo getComeBook(){
		if (comeBooks != null && comeBooks.size() > 0) {
			return comeBooks.remove(0);
		}else {
			return null;
		}
	}
	
	public void clearComeBook(){
		if (comeBooks != null) {
			comeBooks.clear();
		}
	}
	
	public boolean isFirstStartApp() {
		return firstStartApp;
	}

	public void setFirstStartApp(boolean firstStartApp) {
		this.firstStartApp = firstStartApp;
	}

	public void addBill(String guid,OrderInfo order){
		if (bills == null) {
			bills = new HashMap<String, OrderInfo>();
		}
		// One order per guid; a second put for the same guid replaces the first.
		bills.put(guid, order);
	}
	
	public void removeBill(String guid){
		if (bills != null) {
			bills.remove(guid);
		}
	}
	
	public OrderInfo getBill(String guid){
		return bills == null?null:bills.get(guid);
	}
	
	/**
	 * Caches the mute flag from SharedUtils on first call; later calls return the cache until
	 * setNoMsgNotify changes it. When unmuted, background notifications are enabled. When muted,
	 * they are disabled for user type 2 or when no local user info loads. In that last case a
	 * thread also fetches the user and disables them again for types other than 2.
	 */
	public boolean isNoMsgNotify(){
		if (noMsgNotify == null) {
			noMsgNotify=SharedUtils.getMsgNotify(this,2);
			if (noMsgNotify) {
				if (userInfo==null) {
					// Whether userInfo is set after this call decides which branch below runs.
					NearServiceActivity.initUserInfo(this, new File(Common.getCacheDir(this, "cache"), "user_cache"));
				}
				if (userInfo != null) {
					if (userInfo.getUserType() == 2) {
						EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
					}
				}else{
					EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
					// Runs on its own thread so the caller of isNoMsgNotify does not wait for the
					// fetch.
					new Thread(){
						public void run() {
							initUserInfoFromNet();
							if (userInfo != null) {
								if (noMsgNotify) {
									if (userInfo.getUserType() != 2) {
										EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(false);
									}
								}
							}
						};
					}.start();
				}
			}else{
				EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(true);
			}
		}
		return noMsgNotify;
	}
	
	/**
	 * Updates the cache and persists it; the chat SDK's background-notification setting is not
	 * changed here.
	 */
	public void setNoMsgNotify(boolean newMsgNotify){
		this.noMsgNotify=newMsgNotify;
		SharedUtils.setMsgNotify(this, newMsgNotify);
	}
	
	public HeartService getHeartService() {
		return heartService;
	}
	
	public void setHeartService(HeartService heartService) {
		this.heartService = heartService;
	}
	
	public static App getInstance(){
		return app;
	}
	
	public LoadFirstData getFirstData() {
		return firstData;
	}

	public void setFirstData(LoadFirstData firstData) {
		this.firstData = firstData;
	}
	
	/**
	 * Walks the running processes for the one with this pid. Its name is returned only if
	 * getApplicationInfo accepts it as a package name. Exceptions are swallowed, so a failed
	 * lookup yields null.
	 */
	private String getAppName(int pID){
		String processName=null;
		ActivityManager am=(ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l=am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i=l.iterator();
		PackageManager pm=this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) i.next();
			try {
				if (info.pid != pID) {
					continue;
				}
				pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
				processName=info.processName;
				return processName;
			} catch (Exception e) {
			}
		}
		return processName;
	}
	
	public void logout(){
		EMChatManager.getInstance().logout();
	}
	
	/**
	 * 添加一个网络包
	 * @param action
	 * @param parse
	 */
	public void addNetPoll(String action,String parse[]){
		addNetPoll(action, parse, true);
	}
	
	/**
	 * 添加一个网络包
	 * @param action
	 * @param parse
	 * @param des
	 */
	public void addNetPoll(String action,String parse[],boolean des){
		// The pool thread is created and started on first use, with a handler on the main looper.
		// After stopNetPool sets the exit flag and drops the reference, the next call builds and
		// starts a new pool.
		if (mNetPool == null) {
			mNetPool=new NetPool(this,new Handler(getMainLooper()));
			mNetPool.start();
		}
		mNetPool.addNetBloack(action, parse,des);
	}
	
	public void stopNetPool(){
		if (mNetPool != null) {
			mNetPool.setExit(true);
			mNetPool=null;
		}
	}
	
	/**
	 * 唤醒等待中的网络包线程
	 */
	public void notifyNetPool(){
		if (mNetPool != null) {
			// notify() must be called while holding mNetPool's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (mNetPool) {
				mNetPool.notify();
			}
		}
	}
	
	public String getDesString() {
		return desString;
	}
	
	public void setDesString(String desString) {
		this.desString = desString;
	}
	
	public NearServiceActivity getMainActivity() {
		return mainActivity;
	}
	
	public List<CareJishi> getCareJishis() {
		return careJishis;
	}

	public void setCareJishis(List<CareJishi> careJishis) {
		this.careJishis = careJishis;
	}

	public Bitmap getMyHeadImage() {
		return myHeadImage;
	}

	public void setMyHeadImage(Bitmap myHeadImage) {
		this.myHeadImage = myHeadImage;
	}

	public void setMainActivity(NearServiceActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public com.ralvatix.hx.chat.ChatActivity getChatActivity() {
		return chatActivity;
	}
	
	/**
	 * Lazily parses the bus_cache file. If the file is missing or parsing gives null, an empty
	 * list is used instead, so callers get a non-null list.
	 */
	public List<HangYe> getHangyes() {
		if (hangyes == null) {
			File cache=new File(Common.getAppCache(this.getApplicationContext(), "cache"),"bus_cache");
			if (cache.exists()) {
				hangyes=StartActivity.getHangYeInfos(Common.getStringFromFile(cache));
			}
			if (hangyes == null) {
				hangyes=new ArrayList<HangYe>();
			}
		}
		return hangyes;
	}
	
	public void setHangyes(List<HangYe> hangyes) {
		this.hangyes = hangyes;
	}
	
	public void setChatActivity(com.ralvatix.hx.chat.ChatActivity chatActivity) {
		Logger.d("set chat activity ="+chatActivity);
		this.chatActivity = chatActivity;
	}
	
	/**
	 * First tries the local user_cache file. If that leaves userInfo null, a placeholder named
	 * "刷新中" is returned at once and a background fetch replaces it when it succeeds.
	 */
	public UserInfo getUserInfo() {
		if (userInfo == null) {
			NearServiceActivity.initUserInfo(app, new File(Common.getCacheDir(app, "cache"), "user_cache"));
		}
		if (userInfo == null) {
			userInfo=new UserInfo("刷新中");
			new Thread(){
				@Override
				public void run() {
					initUserInfoFromNet();
				}
			}.start();
		}
		return userInfo;
	}
	
	/**
	 * Expects JSON with status and msg. Shop fields are read only when status is 1, otherwise
	 * shopID stays 0 and workID and shopName stay null. image_path and is_jointest are optional.
	 * If any other required field is missing, the whole parse fails: neither the field nor the
	 * cache changes.
	 */
	private void initUserInfoFromNet(){
		String guid=Common.getGuid(this.getApplicationContext());
		String userString=Common.getMemberString();
		int status=0;
		int shopID=0;
		String shopName=null;
		String workID=null;
		UserInfo userInfo=null;
		try {
			JSONObject json=new JSONObject(userString);
			JSONObject object=json.getJSONObject("msg");
			status=json.getInt("status");
			if (status == 1) {
				shopID=object.getInt("shop_id");
				workID=object.getString("work_id");
				shopName=object.getString("sh_name");
			}
			
			String imagePath=null;
			try {
				imagePath=object.getString("image_path");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			boolean joinTest=false;
			try {
				joinTest=object.getBoolean("is_jointest");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			userInfo=new UserInfo(object.getInt("member_id"), shopID, status, workID,object.getString("member_name"), object.getInt("v_totle"), object.getInt("v_score"), object.getInt("v_totle"),imagePath,shopName);
			userInfo.setJoinTest(joinTest);
			userInfo.setLinkMan(object.getString("link_man_name"));
			userInfo.setInvateCode(object.getString("invite_code"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (userInfo != null) {
			// The raw response is saved to user_cache, so later getUserInfo calls can load it
			// without the network.
			File cacheDir=Common.getCacheDir(this.getApplicationContext(), "cache");
			File user_cache=new File(cacheDir,"user_cache");
			try {
				Common.saveBuffer(user_cache, userString.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.userInfo=userInfo;
		}
	}
	public void setUserInfo(UserInfo info){
		this.userInfo=null;
		this.userInfo=info;
	}
	
	public void addRequest(Request request){
		if (mQueue == null) {
			// The Volley queue is created and started on the first request and reused afterwards.
			mQueue=Volley.newRequestQueue(this);
		}
		mQueue.add(request);
	}

	public List<Gift> getVirGifts() {
		return virGifts;
	}

	public void setVirGifts(List<Gift> virGifts) {
		this.virGifts = virGifts;
	}
	
	/**
	 * 释放app里的一些对象空间
	 */
	public void clear(){
		if (virGifts != null) {
			virGifts.clear();
			virGifts=null;
		}
		if (careJishis != null) {
			careJishis.clear();
			careJishis=null;
		}
		if (myHeadImage != null) {
			myHeadImage.recycle();
			myHeadImage=null;
		}
	}
	
	/**
	 * Drops any suffix from the first '@' on, so "abc@host" becomes "abc"; a leading '@' (index 0)
	 * is kept. Comparison ignores case. Returns false while the care list is not loaded.
	 */
	public boolean isCare(String guid){
		int index=guid.indexOf('@');
		if (index >0) {
			guid=guid.substring(0, index);
		}
		if (careJishis != null) {
			for(CareJishi cj : careJishis){
				if (cj.getFriendGuid().toLowerCase().equals(guid.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stores the chat id under "username" and the password under "pwd" in the default preferences.
	 * commit() writes synchronously and reports success; the getters return null when nothing was
	 * saved.
	 */
	public boolean saveHXId(String hxId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.edit().putString("username", hxId).commit();
	}
	
	public String getHXId(){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getString("username", null);
	}
	
	public boolean savePassword(String pwd){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.edit().putString("pwd", pwd).commit();
	}
	
	public String getPwd(){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getString("pwd", null);
	}
	
}
