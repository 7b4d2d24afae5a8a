/*
 * Runs as a started and bound Android service that receives chat messages broadcast by
 * EMChatManager, stores them in ChatDB, and either passes them to bound chat_call callbacks or
 * shows a notification and counts them as unread. Command messages drive a booking workflow kept
 * in the bills map and mirrored in the "bill_shared" preferences: booking request, acceptance,
 * start, end, cancel and gift. A background ServiceHandler loop reloads user info and, while an
 * unverified order exists, asks the main-thread handler to start location. A location fix then
 * posts the order to the order endpoint for verification. Binder clients use chatBinder to send
 * messages, set user data, manage bills and run the per-second timer. State such as bills,
 * connectChatView and timeRecordExit is read and written from the main thread, binder threads and
 * worker threads.
 */
package com.ralvatix.chat.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralvatix.chat.App;
import com.ralvatix.chat.GiftShopActivity;
import com.ralvatix.chat.chat_call;
import com.ralvatix.chat.chat_srv;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.db.ChatDB;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStartCommand returns START_STICKY, so the system may restart the service with a null intent;
 * user fields then keep their current values.
 */
public class ReceiverChatMessageService extends Service {

	private final static String TAG = "ReceiverChatMessageService";
	private int connectTime = 0;
	/**
	 * Pause between passes of the ServiceHandler loop: 1000 * 60 * 10 = 600,000 ms, that is ten
	 * minutes.
	 */
	public long sleepTime = 1000 * 60 * 10;
	private NetworkInfo info;
	private ConnectivityManager connectivityManager;
	private boolean connected, connecting;
	private LinkedBlockingQueue<org.jivesoftware.smack.packet.Message> sendFailMsgs;
	/**
	 * Set true by registerCB and false by unregisterCB. While true, incoming messages go to the
	 * callbacks; while false, they are counted in notReadMessages and shown as notifications. It
	 * is a single flag, not a count of clients.
	 */
	private boolean connectChatView;
	private PacketListener packListener;
	private ConnectionListener connectListener;
	/**
	 * Filled from the start intent, from setUserInfo, or from the status field parsed in
	 * initUserInfo; the ServiceHandler loop re-reads user info only while it is 0.
	 */
	private int userType;// 0为用户，1为技师，总店：2
	private String myName;
	// 离线消息记录
	private Map<String, Integer> notReadMessages = new HashMap<String, Integer>();
	private ChatDB chatDB;
	private PowerManager.WakeLock mLock;
	private NotificationManager mNm;
	private int myMemberID;
	/**
	 * Created lazily by addBill, so every reader checks for null. Keys are peer ids taken from
	 * message senders, not order numbers.
	 */
	private Map<String, OrderInfo> bills;// 预约订单号，userGuid
	/**
	 * Set in onDestroy; the ServiceHandler loop sees it only after its current ten-minute sleep
	 * ends.
	 */
	private boolean isDestroy;
	/**
	 * Guards each removeView of the booking overlay, because removing a view that is not attached
	 * throws.
	 */
	private boolean isShowing = false;// 预约提示框是否正在显示
	// 上钟步骤计时
	private int timeRecord;// 计时多少秒
	/**
	 * True means no timer runs. startTimeRecordThread starts a loop only while it is true, and
	 * setting it true ends a running loop after its current one-second sleep.
	 */
	private boolean timeRecordExit = true;
	private boolean netConnected = true;// 网络是否连接
	protected File receiverDir = Environment.getExternalStorageDirectory();
	/**
	 * Created with no looper argument while the service is built on the main thread, so worker
	 * threads use it to run UI work. what 0 shows msg.obj as a toast, 1 shows the booking overlay
	 * from the bundle, and 2 starts location.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				MyToast.showToast(getApplicationContext(), (String) msg.obj, 1);
				break;
			case 1:
				Bundle bundle = msg.getData();
				showComeOrderDialog(bundle.getString("name"),
						bundle.getString("from"), bundle.getString("memberID"));

				break;
			case 2:
				doLocation();
				break;
			}
		}

	};
	private WindowManager mWindowManager;
	private View topView;
	private WindowManager.LayoutParams topParams;
	private String detailaddr;
	private String position;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MsgBroadcast msgBroadcast = new MsgBroadcast();
	/**
	 * Created only once, on the first start intent that carries userName.
	 */
	private ServiceHandler serviceHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		chatDB = ChatDB.getInstance(this);
		// Both the new-message and the command-message actions are listened for, so MsgBroadcast
		// receives text and CMD messages alike.
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.addAction(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		registerReceiver(msgBroadcast, filter);
		// Restores a booking saved less than 90 minutes ago, so a restarted service still knows
		// the pending order.
		initLastBill();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String name = intent.getStringExtra("userName");// 是用户登录时
			// Only a start intent with userName changes the user fields; a bare start, or the null
			// intent of a sticky restart, only logs.
			if (name != null) {
				myName = name;
				userType = intent.getIntExtra("userType", 0);// 0为用户
				myMemberID = intent.getIntExtra("memberID", 0);
				// The thread and its handler are made once. The single empty message enters
				// handleMessage, which loops until isDestroy and keeps this thread busy for the
				// whole life of the service.
				if (serviceHandler == null) {
					HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
					thread.start();
					serviceHandler = new ServiceHandler(thread.getLooper());
					serviceHandler.sendEmptyMessage(0);
				}
			}

		}
		Logger.d(" on start command = " + userType + "  " + myName + "   "
				+ myMemberID + "  " + intent);
		return START_STICKY;
	}

	/**
	 * 初始化当前用户信息,如果成功，返回true
	 * 
	 * @return
	 */
	private boolean initUserInfo(App app, String userString) {
		// Expects JSON shaped like {"status":n,"msg":{"member_name":...,"member_id":...}}. status
		// is stored in userType before msg is read, so a string that fails later still changes
		// userType. For example, status 1 sets userType to 1, and the ServiceHandler loop then
		// stops reloading user info. Returns true only when both name and id parse.
		boolean success = false;
		if (userString != null) {
			JSONObject object;
			try {
				object = new JSONObject(userString);
				userType = object.getInt("status");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return success;
			}
			try {
				object = object.getJSONObject("msg");
			} catch (JSONException e) {
				e.printStackTrace();
				return success;
			}
			try {
				// myName is assigned before member_id is read, so a missing id leaves the new name
				// in place while the method returns false.
				myName = object.getString("member_name");
				myMemberID = object.getInt("member_id");
				success = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * 读取上次未完成的预约订单来初始化
	 */
	private void initLastBill() {
		SharedPreferences shared = getSharedPreferences("bill_shared",
				Context.MODE_PRIVATE);
		// A missing bill_time reads as 0, which makes the elapsed time the whole epoch time and
		// sends control to the clearing branch.
		long savedTime = shared.getLong("bill_time", 0);
		// 90 * 60 * 1000 = 5,400,000 ms. An older save is cleared entirely.
		if ((System.currentTimeMillis() - savedTime) < 90 * 60 * 1000) {// 如果在90分钟内
			String bill = shared.getString("bill_number", null);
			if (bill != null) {
				// Defaults to state 2. Only the start command later writes state 3; acceptance
				// paths save no state key at all.
				int state = shared.getInt("state", 2);
				Logger.d("service cvonnected ..." + state);
				// A missing bill_to keys the restored order under the empty string.
				addBill(shared.getString("bill_to", ""), new OrderInfo(bill,
						state));
			}
		} else {
			shared.edit().clear().commit();
		}
	}

	public void addBill(String user, OrderInfo order) {
		// Adding any order clears orderGood, so the ServiceHandler loop starts requesting location
		// for verification again.
		orderGood = false;
		if (bills == null) {
			bills = new HashMap<String, OrderInfo>();
		}
		// An existing order for the same peer is replaced.
		bills.put(user, order);
	}

	public OrderInfo getBill(String user) {
		return bills == null ? null : bills.get(user);
	}

	/**
	 * Returns the first key that HashMap iteration yields, which is a peer id. With several
	 * entries, which one comes first is not defined by HashMap.
	 */
	public String getBillGuid() {
		String guid = null;
		if (bills != null) {
			Set<String> key = bills.keySet();
			Iterator<String> it = key.iterator();
			if (it.hasNext()) {
				guid = it.next();
			}
		}
		return guid;
	}

	public void clearBill() {
		if (bills != null) {
			bills.clear();
		}
	}

	public void removeBill(String user) {
		if (bills != null) {
			bills.remove(user);
		}
	}

	private void login() {
	}

	@Override
	public IBinder onBind(Intent arg0) {

		Logger.d("receive message bind....");
		// Every client receives the same stub instance.
		return chatBinder;
	}

	/**
	 * Runs on the main thread through handler what 2. Each call builds a new LocationClient and
	 * listener and overwrites locationClient; the listener stops that client after its first
	 * non-null report.
	 */
	private void doLocation() {
		Logger.d(" do location ...");
		locationClient = new LocationClient(getApplicationContext());
		// 设置定位条件
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll"); // 设置坐标类型
		int span = 1000;
		option.setScanSpan(span); // 设置发起定位请求的间隔时间为1000ms
		option.setProdName("洗脚");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置精度模式
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		// The listener reads locationClient when a report arrives, so a later doLocation call can
		// replace the client it stops.
		locationClient.registerLocationListener(new LocationListener());
		locationClient.start();
	}

	private LocationClient locationClient;

	class LocationListener implements BDLocationListener {
		int receiverCount = 0;

		@Override
		public void onReceiveLocation(final BDLocation location) {
			if (location != null) {
				final double longitude = location.getLongitude();
				Logger.d("service location = " + longitude);
				// Stopped after the first report even when that report has no usable longitude.
				// The next attempt then waits for the next ServiceHandler pass.
				locationClient.stop();
				if (longitude != Double.MIN_VALUE) {
					detailaddr = location.getAddrStr();
					// Joined as "province,city,district" and sent together with detailaddr in the
					// verify request.
					position = location.getProvince() + ","
							+ location.getCity() + ","
							+ location.getDistrict();
					// The network call and the JSON parsing run off the main thread; UI steps go
					// back through handler.
					new Thread() {

						@Override
						public void run() {
							// Only userType 2 sends the verify request; the branch for type 1 does
							// nothing.
							if (userType == 2) {// 如果是总店
								String bill = getBillGuid();
								if (bill != null) {
									OrderInfo order = getBill(bill);
									if (order != null) {
										WifiManager mWifiManager = (WifiManager) ReceiverChatMessageService.this
												.getSystemService(Context.WIFI_SERVICE);
										// Stays "" when Wi-Fi is off or reports no connection
										// info.
										String ssid = "";

										if (mWifiManager.isWifiEnabled()) {
											// 获取当前正在使用的wifi连接
											WifiInfo wi = mWifiManager
													.getConnectionInfo();
											if (wi != null) {
												ssid = wi.getSSID();
											}
										}
										App app = App
												.getInstance();
										// A verify request that sends the order number, the fix
										// coordinates, the accuracy radius as offset, the Wi-Fi
										// SSID, and the address fields. The response is parsed as
										// JSON below.
										String consume = Common
												.getNetString(
														ReceiverChatMessageService.this.getApplication(),
														"http://api.example/order.aspx",
														new String[] {
																"action",
																"verify",
																"ordernum",
																order.getBill(),
																"longitude",
																String.valueOf(longitude),
																"latitude",
																String.valueOf(location
																		.getLatitude()),
																"offset",
																String.valueOf(location
																		.getRadius()),
																"ssid", ssid,
																"detailaddr",
																detailaddr,
																"position",
																position });
										// Logged only. This URL is built from its own parameter
										// list and is not the one that is requested.
										Logger.d("url = "
												+ Common.getURLString(
														"http://api.example/order.aspx",
														new String[] {
																"action",
																"verify",
																"ordernum",
																order.getBill(),
																"longitude",
																String.valueOf(longitude),
																"latitude",
																String.valueOf(location
																		.getLatitude()),
																"offset",
																String.valueOf(location
																		.getRadius()),
																"ssid", ssid,
																"memberdes",
																app.getDesString() }));
										Logger.d("verify = " + consume);
										// An empty response changes nothing. orderGood stays
										// false, so the loop asks for location again ten minutes
										// later.
										if (consume.length() > 0) {
											JSONObject object;
											try {
												object = new JSONObject(consume);
												// Both flags must be true. Any other reply leaves
												// the bill in place and unverified.
												if (object
														.getBoolean("success")
														&& object
																.getBoolean("check")) {
													handler.obtainMessage(0, "交易已生效！")
															.sendToTarget();
													// Clearing the saved booking keeps initLastBill from
													// restoring a verified order after a restart.
													ReceiverChatMessageService.this
															.getSharedPreferences(
																	"bill_shared",
																	Context.MODE_PRIVATE)
															.edit().clear()
															.commit();
													// send turns this into a CMD message with action
													// 0100lock and one parameter key "1". The receiver's
													// 0100lock branch reads params[0] equal to "1" and
													// shows the points text instead of the cancellation
													// text.
													sendCommand(bill, "1",
															new String[] {
																	"command",
																	"0100lock" });
													// Stops the ServiceHandler loop from asking for
													// location until addBill clears the flag again.
													orderGood = true;
													Intent intent = new Intent(
															ReceiverChatMessageService.this
																	.getApplicationContext(),
															GiftShopActivity.class);
													intent.putExtra(
															"chat_to", bill);
													// FLAG_ACTIVITY_NEW_TASK is required to start an
													// activity from a non-activity context such as a
													// service.
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													ReceiverChatMessageService.this
															.getApplicationContext()
															.startActivity(
																	intent);
													removeBill(bill);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							} else if (userType == 1) {// 如果是技师

							}

						}

					}.start();

				}
			}
		}
	}

	/**
	 * 订单已验证生效
	 */
	private boolean orderGood;

	private void reConnect() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroy = true;
		unregisterReceiver(msgBroadcast);
		// A still-attached overlay would stay on screen after the service ends, so it is removed
		// first.
		if (isShowing) {
			mWindowManager.removeView(topView);
			topView = null;
			mWindowManager = null;
			topParams = null;
		}
		Logger.d("recevier chat service onDestroy....");
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	protected void receiverMessage() {
	}

	/**
	 * 更新命令
	 * 
	 * @param from
	 * @param body
	 */
	private void updateCommand(String from, String body) {
		// The toast is posted through handler because callers run on the broadcast thread.
		handler.obtainMessage(0, body).sendToTarget();
		if (connectChatView) {
			// RemoteCallbackList allows only one broadcast at a time, and beginBroadcast must be
			// paired with finishBroadcast; the lock on callbacks keeps the threads that broadcast
			// from overlapping.
			synchronized (callbacks) {
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						callbacks.getBroadcastItem(i).updateOrderState(from);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callbacks.finishBroadcast();
			}
		}
	}

	/**
	 * 处理收到消息
	 */
	private void doComeMessage(String from, String fromName, String body,
			int type) {
		// Messages with a null sender are dropped: nothing is stored, forwarded or counted.
		if (from != null) {
			SQLiteDatabase db = chatDB.getWritableDatabase();
			String sql;
			Cursor cursor;
			String tableChatMessage = "chat_message";
			// In every branch, the first message from a sender adds a chat_message row and creates
			// a per-sender table through chatDB.createTable. The message is then appended to the
			// table named by Common.getTableName(from), together with its type and the current
			// time.
			if (type == 4) {// 命令消息
				sql = "select chat_to from chat_message where chat_to = ?";
				cursor = db.rawQuery(sql, new String[] { from });
				if (cursor == null || cursor.getCount() == 0) {
					ContentValues cv = new ContentValues(3);
					cv.put("chat_to", from);
					cv.put("chat_name", fromName);
					db.insert(tableChatMessage, null, cv);
					chatDB.createTable(from);
				}
				ContentValues cv = new ContentValues();
				cv.put("chat_guid", from);
				cv.put("message_type", type);
				cv.put("message", body);
				cv.put("time", System.currentTimeMillis());
				db.insert(Common.getTableName(from), null, cv);
				db.close();
			} else if (type == 5) {// 礼物消息
				sql = "select chat_to from chat_message where chat_to = ?";
				cursor = db.rawQuery(sql, new String[] { from });
				if (cursor == null || cursor.getCount() == 0) {
					ContentValues cv = new ContentValues(3);
					cv.put("chat_to", from);
					cv.put("chat_name", fromName);
					db.insert(tableChatMessage, null, cv);
					chatDB.createTable(from);
				}
				ContentValues cv = new ContentValues();
				cv.put("chat_guid", from);
				cv.put("message_type", type);
				cv.put("message", body);
				cv.put("time", System.currentTimeMillis());
				db.insert(Common.getTableName(from), null, cv);
				db.close();
			} else {
				sql = "select chat_to from chat_message where chat_to = ?";
				cursor = db.rawQuery(sql, new String[] { from });
				if (cursor == null || cursor.getCount() == 0) {
					ContentValues cv = new ContentValues(3);
					cv.put("chat_to", from);
					cv.put("chat_name", fromName);
					db.insert(tableChatMessage, null, cv);
					chatDB.createTable(from);
				}
				String table = Common.getTableName(from);
				ContentValues cv = new ContentValues();
				cv.put("chat_guid", from);
				cv.put("message_type", type);
				cv.put("message", body);
				cv.put("time", System.currentTimeMillis());
				db.insert(table, null, cv);
				db.close();
			}
			Logger.d("service come a message ..." + connectChatView);
			// A message either reaches the bound callbacks or is counted and notified, never both.
			if (connectChatView) {
				synchronized (callbacks) {
					int n = callbacks.beginBroadcast();
					for (int i = 0; i < n; i++) {
						try {
							callbacks.getBroadcastItem(i).comeAMessage(from,
									fromName, body, type);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					callbacks.finishBroadcast();
				}
			} else {
				Integer notReadInt = notReadMessages.get(from);
				Logger.d("receiver not read = " + String.valueOf(notReadInt));
				// The count per sender grows by one each time. For example, the third unseen
				// message from the same sender stores 3, and showNotify passes 3 as notReadNumber.
				if (notReadInt == null) {
					notReadMessages.put(from, 1);

				} else {
					notReadInt += 1;
					notReadMessages.put(from, notReadInt);
				}
				// 聊天界面未连接时，显示通知栏。
				showNotify(from, fromName, body, type);
			}
		}
	}

	/**
	 * 显示通知
	 */
	private void showNotify(String from, String fromName, String body,
			int type) {
		// The manager is fetched on first use; getNotReadMessage only cancels notifications once
		// this has been set.
		if (mNm == null) {
			mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// One notification id is used for every sender, so a new message replaces the previous
		// notification instead of stacking.
		mNm.cancel(R.drawable.ic_launcher);
		Intent notificationIntent = new Intent(getApplicationContext(),
				NearServiceActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		notificationIntent.putExtra("chat_to", from);
		notificationIntent.putExtra("chat_name", fromName);
		Integer notReadInt = notReadMessages.get(from);
		Logger.d("receiver to notify = " + String.valueOf(notReadInt));
		// doComeMessage has already incremented the count before calling, so the fallback of 1
		// applies only when the map was cleared in between.
		notificationIntent.putExtra("notReadNumber",
				notReadInt == null ? 1 : notReadInt);
		notificationIntent.putExtra("notift_type", type);
		// The request code is the same on every call, and FLAG_UPDATE_CURRENT makes the single
		// PendingIntent take this call's extras, so tapping opens the latest sender's chat.
		PendingIntent pi = PendingIntent.getActivity(
				getApplicationContext(),
				com.edmodo.cropper.R.string.app_name,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String messageBody = null;
		// Type 2 shows the text, type 1 a voice-message label, and every other type (4 commands, 5
		// gifts) a system-message label.
		if (type == 2) {
			messageBody = body;
		} else if (type == 1) {
			messageBody = "一条语音信息";
		} else {
			messageBody = "系统消息";
		}
		Notification notify = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());
		// The vibration pattern waits 100 ms, vibrates 200 ms, waits 100 ms and vibrates 300 ms;
		// the green light is on 1000 ms and off 2000 ms.
		notify = builder.setTicker(fromName + ":" + messageBody)
				.setWhen(System.currentTimeMillis()).setOngoing(true)
				.setContentTitle(fromName).setContentText(messageBody)
				.setSmallIcon(R.drawable.icon).setContentIntent(pi)
				.setVibrate(new long[] { 100, 200, 100, 300 })
				.setLights(Color.GREEN, 1000, 2000).setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.build();
		mNm.notify(R.drawable.ic_launcher, notify);

	}

	class NetBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("net change service = " + intent.getAction());
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();
			// With an active, available network it calls reConnect if connected, or login if
			// neither connected nor connecting; otherwise it only clears netConnected.
			if (info != null && info.isAvailable()) {
				Logger.d("网络重新上线,xmpp重连中");
				netConnected = true;
				if (connected) {
					reConnect();
				} else {
					if (!connecting) {
						login();
					}
				}

			} else {
				netConnected = false;
				Logger.d("网络已断开");
			}
		}

	}

	class MsgBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msgId = intent.getStringExtra("msgid");
			Logger.d("service msg receiver ..." + msgId);
			// The broadcast carries only the message id; the full message is looked up from
			// EMChatManager.
			EMMessage msg = EMChatManager.getInstance().getMessage(msgId);
			String body = null;
			String from = msg.getFrom();
			String fromName = "";
			try {
				// Senders that set no chat_name attribute keep an empty display name.
				fromName = msg.getStringAttribute("chat_name");
			} catch (EaseMobException e) {
				Logger.d("no chat_name from " + from);
			}
			// Text and any unhandled type store as type 2; the command branches switch to 4
			// (command) or 5 (gift).
			int type = 2;
			switch (msg.getType()) {
			case TXT:
				TextMessageBody txtBody = (TextMessageBody) msg.getBody();
				body = txtBody.getMessage();
				break;
			case CMD:
				CmdMessageBody cmdBody = (CmdMessageBody) msg.getBody();
				String command = cmdBody.action;
				// Only the parameter keys are used. send stores each parameter as a key with an
				// empty value, so the key carries the data, in the map's iteration order.
				String[] params = (String[]) cmdBody.params.keySet().toArray(new String[0]);
				// 命令的参数(订单号等)
				body = params.length > 0 ? params[0] : null;
				// A booking request. params[0] is the requester's member id for the overlay, which
				// is shown on the main thread through handler what 1; the stored history line is
				// replaced with a readable text.
				if ("1001order".equals(command)) {
					if (params.length < 1) {
						return;
					}
					Message handerMsg = handler.obtainMessage();
					handerMsg.what = 1;
					Bundle b = new Bundle();
					b.putString("name", fromName);
					b.putString("from", from);
					b.putString("memberID", params[0]);
					handerMsg.setData(b);
					handerMsg.sendToTarget();
					body = fromName + "  想要预约你！";
					type = 4;
				} else if ("0001order".equals(command)) {// 技师接收预约
					// The peer accepted the booking. The order number in params[0] is kept in
					// state 2 and saved with the current time, so initLastBill can restore it
					// within 90 minutes.
					OrderInfo order = new OrderInfo(body, 2);
					addBill(from, order);
					getSharedPreferences("bill_shared", Context.MODE_PRIVATE)
							.edit().putString("bill_number", body)
							.putString("bill_to", from)
							.putLong("bill_time", System.currentTimeMillis())
							.commit();
					type = 4;
					timeRecord = 0;
					// 预约成功
					body = fromName + " 已成功接收你的预约请求！";
					handler.obtainMessage(0, body).sendToTarget();
					// finishChat goes to all registered callbacks whether or not connectChatView
					// is set; with none registered, the loop runs zero times.
					synchronized (callbacks) {
						int n = callbacks.beginBroadcast();
						for (int i = 0; i < n; i++) {
							try {
								callbacks.getBroadcastItem(i).finishChat();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						callbacks.finishBroadcast();
					}
				} else if ("1000lock".equals(command)) {// 技师接单
					// A start command is handled only for a peer with a known bill; without one
					// the message is dropped and not stored.
					OrderInfo order = getBill(from);
					if (order != null) {
						order.setBillState(3);
						
						type = 4;
						body = fromName + " 已为你上钟！";
						updateCommand(from, body);
						// 记录上钟时间
						startTimeRecordThread();
						getSharedPreferences("bill_shared",
								Context.MODE_PRIVATE).edit()
								.putInt("state", 3).commit();
						// With no chat view bound, jishi_state is reset to false in its own
						// preference file.
						if (!connectChatView) {
							String sharedKey = "jishi_state";
							SharedPreferences.Editor editor = getSharedPreferences(
									sharedKey, Context.MODE_PRIVATE).edit();
							editor.putBoolean(sharedKey, false).commit();
						}
					} else {
						return;
					}
				} else if ("0100lock".equals(command)) {// 下钟
					// The end command stops the timer, forgets the bill and clears the saved
					// booking whichever text is chosen.
					timeRecordExit = true;
					removeBill(from);
					type = 4;
					String f = params.length > 0 ? params[0] : null;
					if (f != null && f.equals("1")) {
						body = "本次订单有效，系统为你增加积分！";
					}else{
						body = fromName + " 已为你下钟，订单取消！";	
					}
					updateCommand(from, body);
					getSharedPreferences("bill_shared", Context.MODE_PRIVATE)
					.edit().clear().commit();
					if (!connectChatView) {
						String sharedKey = "jishi_state";
						SharedPreferences.Editor editor = getSharedPreferences(
								sharedKey, Context.MODE_PRIVATE).edit();
						editor.putBoolean(sharedKey, false).commit();
					}
						
				} else if ("0001gift".equals(command)) {//礼物已经送达
					// A gift needs two parameters: params[0] is named in the text, and params[1]
					// is passed to the animation and saved in the gift table together with the
					// sender, name and time.
					if (params.length < 2) {
						return;
					}
					type = 5;
					body = fromName + " 送你一个"+params[0];
					handler.obtainMessage(0, body).sendToTarget();
					SQLiteDatabase db = ChatDB.getInstance(ReceiverChatMessageService.this).getDatabase();
					ContentValues cv = new ContentValues();
					cv.put("gift", params[1]);
					if (connectChatView) {
						synchronized (callbacks) {
							int n = callbacks.beginBroadcast();
							for (int i = 0; i < n; i++) {
								try {
									callbacks.getBroadcastItem(i).getGiftAnimation(from,params[1]);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							callbacks.finishBroadcast();
						}
					} 
					cv.put("guid", from);
					cv.put("name", fromName);
					cv.put("time", System.currentTimeMillis());
					db.insert("gift", null, cv);
				}else if ("0000order".equals(command)) {// 取消预约
					removeBill(from);
					type = 4;
					body = fromName + "  取消对你的预约";
					// Cancelling also closes the booking overlay if it is up, and isShowing is
					// cleared first so later removals are skipped.
					if (isShowing) {
						isShowing = false;
						mWindowManager.removeView(topView);
					}
					updateCommand(from, body);
				} else if ("0000recent".equals(command)) {
					// Deletes the sender's chat_message row and tells the clients to clear it; the
					// return keeps this command out of the stored history.
					SQLiteDatabase db = chatDB.getWritableDatabase();
					db.delete("chat_message", "chat_to=?",
							new String[] { from });
					db.close();
					if (connectChatView) {
						synchronized (callbacks) {
							int n = callbacks.beginBroadcast();
							for (int i = 0; i < n; i++) {
								try {
									callbacks.getBroadcastItem(i).clearChatMsgs(
											from);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							callbacks.finishBroadcast();
						}
					}
					return;
				} else if("system".equals(command)){
					// System messages are filed under the fixed id "system", so they share one
					// conversation whatever the real sender was.
					from="system";
					fromName="系统消息";
					
				}
				break;
			}
			// Every path that did not return ends here. An unknown command is stored with type 2
			// and its first parameter as the body.
			doComeMessage(from, fromName, body, type);
		}

	}

	/**
	 * Called on the main thread through handler what 1.
	 */
	private void showComeOrderDialog(final String name, final String from,
			final String memberID) {
		// The window parameters and the inflated view are made once and reused for every booking
		// request.
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			topParams = new WindowManager.LayoutParams();
			DisplayMetrics outMetrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
			topParams.format = PixelFormat.TRANSPARENT;
			topParams.gravity = Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM;
			topParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			topParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			topParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			topParams.dimAmount = 0.6f;
			topParams.type |= WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			Logger.d("a new ....");
			topView = LayoutInflater.from(this).inflate(
					R.layout.have_order_dialog, null);
		}
		// Adding a view that is already attached throws, so a visible overlay is removed before it
		// is added again.
		if (isShowing) {
			mWindowManager.removeView(topView);
		}
		isShowing = true;
		mWindowManager.addView(topView, topParams);
		TextView title = (TextView) topView.findViewById(R.id.have_order_title);
		title.setText(name + " 想要预约你");
		// The listeners are set again on each call, so they capture the latest name, from and
		// memberID.
		topView.findViewById(R.id.have_order_refuse).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isShowing = false;
						mWindowManager.removeView(topView);
						// A refusal sends a CMD 0000order with no parameters; the peer's 0000order
						// branch removes its bill for this user.
						org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
						message.addBody("command", "0000order");
						message.addBody("get_user_name", myName);
						message.setTo(from);
						message.setType(org.jivesoftware.smack.packet.Message.Type.normal);
						send(message);
					}
				});
		topView.findViewById(R.id.have_order_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isShowing = false;
						mWindowManager.removeView(topView);
						final String userName = name;
						// The order endpoint is called off the main thread, and its reply sets the
						// order number.
						new Thread() {
							public void run() {
								String result = Common.getNetString(ReceiverChatMessageService.this.getApplication(),
										"http://api.example/order.aspx", new String[] {
												"action", "order",
												"techid", String.valueOf(myMemberID),
												"customerid", memberID }, false);
								Logger.d("book jishi =" + result);
								String bill = null;
								JSONObject object;
								try {
									object = new JSONObject(result);
									boolean success = object
											.getBoolean("success");
									if (success) {
										bill = object.getString("order_num");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The bill stays null when success is false, when order_num is
								// missing, or when the reply does not parse.
								if (bill == null) {
									handler.obtainMessage(0, "预约失败！")
											.sendToTarget();
								} else {
									handler.obtainMessage(0, "预约成功！")
											.sendToTarget();
									// Kept in state 2 and saved without a state key, so a restore
									// through initLastBill also yields state 2.
									OrderInfo order = new OrderInfo(bill, 2);
									addBill(from, order);
									SharedPreferences.Editor editor = ReceiverChatMessageService.this
											.getSharedPreferences(
													"bill_shared",
													Context.MODE_PRIVATE)
											.edit();
									editor.putString("bill_number",
											order.getBill());
									editor.putString("bill_to", from);
									editor.putLong("bill_time",
											System.currentTimeMillis());

									editor.commit();
									// send puts the bill as the single parameter key of a CMD
									// 0001order; the peer's 0001order branch reads it back as
									// params[0].
									org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
									message.addBody("command", "0001order");// 接收命令
									message.addBody("get_user_name", myName);
									message.setBody(bill);
									message.setTo(from);
									message.setType(org.jivesoftware.smack.packet.Message.Type.normal);
									send(message);
									synchronized (callbacks) {
										int n = callbacks.beginBroadcast();
										for (int i = 0; i < n; i++) {
											try {
												callbacks
														.getBroadcastItem(i)
														.updateChatTop(from,
																userName);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
										callbacks.finishBroadcast();
									}
								}
							};
						}.start();

					}
				});
	}

	/**
	 * 指定上钟计时线程
	 */
	private void startTimeRecordThread() {
		// Only one timer loop runs at a time, because the flag is cleared before the new thread
		// starts. Each start creates a new HandlerThread.
		if (timeRecordExit) {
			timeRecord = 0;
			timeRecordExit = false;
			HandlerThread thread = new HandlerThread("ServiceStartArguments",
					Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			timeRecord = 0;
			TimeRecordHandler handler = new TimeRecordHandler(thread.getLooper());
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Counts about one tick per second (a 999 ms sleep plus the broadcast time) until
	 * timeRecordExit becomes true, pushing the count to bound clients. For example, after 60 ticks
	 * the clients receive updateTimeRecord(60); on exit the count returns to 0.
	 */
	private class TimeRecordHandler extends Handler {
		public TimeRecordHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			timeRecord = 0;
			while (!timeRecordExit) {
				try {
					Thread.sleep(999);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeRecord += 1;
				if (connectChatView) {
					synchronized (callbacks) {
						int n = callbacks.beginBroadcast();
						for (int i = 0; i < n; i++) {
							try {
								callbacks.getBroadcastItem(i).updateTimeRecord(
										timeRecord);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						callbacks.finishBroadcast();
					}
				}
			}
			timeRecord = 0;
		}
	}

	/**
	 * params holds key/value pairs in sequence; an odd trailing element is ignored, so
	 * ["command","0100lock","x"] gives the single pair command=0100lock.
	 */
	protected void sendCommand(String to, String body, String[] params) {
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
		if (body != null) {
			message.setBody(body);
		}
		message.setTo(to);
		if (params != null) {
			// params 按键、值成对排列
			for (int i = 0; i < params.length / 2; i++) {
				message.addBody(params[2 * i], params[2 * i + 1]);
			}
		}
		// Every outgoing command carries the local name, which send turns into the chat_name
		// attribute that receivers read.
		message.addBody("get_user_name", myName);
		send(message);
	}

	/**
	 * 经环信发出消息：有command的为命令消息，正文是它的参数；否则为文字消息。发送人的名字在chat_name里
	 */
	private void send(org.jivesoftware.smack.packet.Message message) {
		String command = message.getBody("command");
		final EMMessage msg = EMMessage.createSendMessage(command == null ? EMMessage.Type.TXT : EMMessage.Type.CMD);
		if (command == null) {
			msg.addBody(new TextMessageBody(message.getBody()));
		} else {
			CmdMessageBody cmd = new CmdMessageBody(command);
			if (message.getBody() != null) {
				cmd.params.put(message.getBody(), "");
			}
			msg.addBody(cmd);
		}
		// Sets the recipient of the EMMessage.
		msg.setReceipt(message.getTo());
		msg.setAttribute("chat_name", message.getBody("get_user_name"));
		// sendMessage blocks, so it runs on its own thread. Failures are only logged and are not
		// retried or reported to the caller.
		new Thread() {
			@Override
			public void run() {
				try {
					EMChatManager.getInstance().sendMessage(msg);
				} catch (EaseMobException e) {
					Logger.e("send message " + e.getMessage());
				}
			}
		}.start();
	}

	private final RemoteCallbackList<chat_call> callbacks = new RemoteCallbackList<chat_call>();

	/**
	 * Stub methods run on binder threads, at the same time as the main thread and the worker
	 * threads that use the same fields.
	 */
	private chat_srv.Stub chatBinder = new chat_srv.Stub() {

		@Override
		public boolean sendMessage(String chatTo, String body, int type)
				throws RemoteException {
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			message.setBody(body);
			message.setTo(chatTo);
			message.addBody("get_user_name", myName);
			send(message);
			// Always returns false, because send only starts an asynchronous send and has no
			// result yet.
			return false;
		}

		@Override
		public void setUserInfo(int userType, int memberID, String userName,
				String desc) throws RemoteException {
			ReceiverChatMessageService.this.userType = userType;
			myMemberID = memberID;
			myName = userName;
			App app = (App) ReceiverChatMessageService.this.getApplication();
			// The description is kept on App, where the verify log reads it through getDesString.
			app.setDesString(desc);
		}

		@Override
		public void registerCB(chat_call cb) throws RemoteException {
			callbacks.register(cb);
			Logger.d("register cb ....");
			connectChatView = true;
		}

		@Override
		public void unregisterCB(chat_call cb) throws RemoteException {
			callbacks.unregister(cb);
			connectChatView = false;
		}

		@Override
		public void addBill(String guid, OrderInfo order)
				throws RemoteException {
			ReceiverChatMessageService.this.addBill(guid, order);
		}

		@Override
		public void removeBill(String guid) throws RemoteException {
			ReceiverChatMessageService.this.removeBill(guid);
		}

		@Override
		public OrderInfo getBill(String guid) throws RemoteException {
			return ReceiverChatMessageService.this.getBill(guid);
		}

		@Override
		public void clearBill() throws RemoteException {
			ReceiverChatMessageService.this.clearBill();
		}

		@Override
		public String getBillGuid() throws RemoteException {
			return ReceiverChatMessageService.this.getBillGuid();
		}

		@Override
		public Map getNotReadMessage() throws RemoteException {
			// Reading consumes the counts: the copy is returned, the map is emptied, and every
			// notification of this app is cancelled.
			Map map = new HashMap(notReadMessages);
			notReadMessages.clear();
			if (mNm != null) {
				mNm.cancelAll();
			}
			return map;
		}

		@Override
		public boolean getBind() throws RemoteException {
			return connectChatView;
		}

		@Override
		public boolean sendMessageCommand(String chatTo, String body,
				String[] params) throws RemoteException {
			ReceiverChatMessageService.this.sendCommand(chatTo, body, params);
			return false;
		}

		@Override
		public void startTimeRecord() throws RemoteException {
			ReceiverChatMessageService.this.startTimeRecordThread();
		}

		@Override
		public void stopTimeRecord() throws RemoteException {
			// The loop notices the change after its current one-second sleep.
			timeRecordExit = true;
		}

		@Override
		public boolean isTimeRecordRunning() throws RemoteException {
			return !timeRecordExit;
		}

	};

	@SuppressLint("HandlerLeak")
	private class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// This loop never returns while the service lives, so this handler processes no other
			// message.
			while (!isDestroy) {
				App app = App.getInstance();
				Logger.d("service handler running ..//" + myName);
				// Only userType 0 reloads user info: the cached file comes first, and the network
				// is used when that fails.
				if (userType == 0) {
					File cacheDir = Common.getCacheDir(getApplicationContext(),
							"cache");
					File userCacheFile = new File(cacheDir, "user_cache");
					String userString = Common.getStringFromFile(userCacheFile);
					if (!initUserInfo(app, userString)) {// 如果从本地无法初始化当前用户
						userString = Common.getMemberString();// 尝试从网络获取用户
						initUserInfo(app, userString);
					}
				}
				if(userType!=1&&!orderGood){// 非技师且订单尚未生效时，发起定位
					String bill = getBillGuid();
					if (bill != null) {
						OrderInfo order = getBill(bill);
						// A location request is made only for an order with a non-empty number;
						// doLocation then runs on the main thread.
						if (order != null
								&& order.getBill() != null
								&& order.getBill().length() > 0) {
							handler.sendEmptyMessage(2);
						}
					}
				}
				try {
					// Ten minutes between passes, so both location retries and the isDestroy check
					// wait this long.
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
