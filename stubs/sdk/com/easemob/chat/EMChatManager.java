package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the IM SDK's chat manager. It talks to the backend stand-in's IM calls
 * (http://service.example/im.aspx, protocol at the top of stubs/server/.../ImCalls.java):
 * login accepts the account the app gives and starts a background thread that long-polls the
 * messages held for it. Arrivals are handled on the main looper: each goes into its sender's
 * conversation (unread, kept on the device by {@link EMChatDB}) and is announced by the ordered
 * broadcast {@link #getNewMessageBroadcastAction()} (extras "msgid", "from"); when no receiver
 * aborts it, the stand-in's own lowest-priority receiver asks the app's
 * {@link OnMessageNotifyListener} and posts a status-bar notice. Messages that were waiting at
 * sign-in come as one {@link #getOfflineMessageBroadcastAction()} (extra "fromuser": the
 * senders), command messages as {@link #getCmdMessageBroadcastAction()} (extra "msgid"), kept in
 * memory only. The connection listeners hear of sign-in, lost and regained connection, and
 * -1014 when the account signed in elsewhere.
 */
public class EMChatManager {
	static final String IM_URL = "http://service.example/im.aspx";
	static final String FILE_URL = "http://service.example/file.aspx";
	private static final int CONFLICT = -1014;
	private static final int NO_CONNECTION = -1;
	private static final int NOTIFY_ID = 0x1e3c;
	private static final EMChatManager instance = new EMChatManager();

	private Context context;
	private Handler main;
	private EMChatOptions options = new EMChatOptions();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final Map<String, EMMessage> cmdMessages = new HashMap<String, EMMessage>();
	/** New-message broadcasts, the first one on its way (main looper only). */
	private final List<Intent> announcing = new ArrayList<Intent>();
	private Hashtable<String, EMConversation> conversations;
	private String currentUser;
	private Session session;
	private int logins;
	private volatile boolean connected;

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void init(Context context) {
		logins++;
		stopSession();
		if (this.context != null) {
			try {
				this.context.unregisterReceiver(notifier);
			} catch (IllegalArgumentException e) {
				// registered by an earlier application object (a new one each test): gone with it
			}
		}
		this.context = context;
		main = new Handler(context.getMainLooper());
		options = new EMChatOptions();
		connectionListeners.clear();
		cmdMessages.clear();
		announcing.clear();
		conversations = null;
		EMChatDB.init(context);
		currentUser = prefs().getString("user", null);
		IntentFilter filter = new IntentFilter(getNewMessageBroadcastAction());
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		context.registerReceiver(notifier, filter);
	}

	/** Last in line for the new-message broadcast: reached when no screen aborted it. */
	private final BroadcastReceiver notifier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyNewMessage(getMessage(intent.getStringExtra("msgid")));
		}
	};

	synchronized void autoLogin() {
		if (currentUser != null && session == null) {
			login(currentUser, prefs().getString("password", ""), null);
		}
	}

	synchronized String getCurrentUser() {
		return currentUser;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("emchat", Context.MODE_PRIVATE);
	}

	/**
	 * Signs in on a background thread (any earlier session of this device ends) and tells the
	 * callback there; the messages held for the account then start to come.
	 */
	public void login(final String user, final String password, final EMCallBack callback) {
		final int login;
		synchronized (this) {
			login = ++logins;
			stopSession();
			if (!user.equals(currentUser)) {
				conversations = null;
				cmdMessages.clear();
			}
			currentUser = user;
			prefs().edit().putString("user", user).putString("password", password).commit();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject answer = call("login", "user", user, "password", password);
					if (!answer.getBoolean("success")) {
						throw new IOException(answer.optString("msg"));
					}
					synchronized (EMChatManager.this) {
						if (login != logins) {
							throw new IOException("another sign-in or sign-out came first");
						}
						session = new Session(user, answer.getInt("msg"));
						connected = true;
						session.start();
					}
					tellConnection(true, 0);
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(NO_CONNECTION, String.valueOf(e));
					}
				}
			}
		}.start();
	}

	/** Ends the session; the conversations stay on the device for the next sign-in. */
	public void logout() {
		final Session old;
		synchronized (this) {
			old = session;
			logins++;
			stopSession();
			currentUser = null;
			conversations = null;
			cmdMessages.clear();
			prefs().edit().clear().commit();
		}
		if (old != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						call("logout", "user", old.user, "session", String.valueOf(old.id));
					} catch (Exception e) {
						// the backend drops the session at the next sign-in anyway
					}
				}
			}.start();
		}
	}

	private void stopSession() {
		if (session != null) {
			session.running = false;
			session = null;
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public String getNewMessageBroadcastAction() {
		return context.getPackageName() + ".im.NEW_MESSAGE";
	}

	public String getOfflineMessageBroadcastAction() {
		return context.getPackageName() + ".im.OFFLINE_MESSAGE";
	}

	public String getCmdMessageBroadcastAction() {
		return context.getPackageName() + ".im.CMD_MESSAGE";
	}

	/** The app's screen is in front: the status-bar notice goes. */
	public void activityResumed() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		if (conversations == null) {
			conversations = EMChatDB.getInstance().loadConversations();
		}
		return conversations;
	}

	public synchronized EMConversation getConversation(String userName) {
		EMConversation conversation = getAllConversations().get(userName);
		if (conversation == null) {
			conversation = new EMConversation(userName);
			conversations.put(userName, conversation);
		}
		return conversation;
	}

	public synchronized EMMessage getMessage(String msgId) {
		EMMessage message = cmdMessages.get(msgId);
		for (EMConversation conversation : getAllConversations().values()) {
			if (message == null) {
				message = conversation.getMessage(msgId);
			}
		}
		return message;
	}

	/**
	 * Puts the message (not a command) into the receiver's conversation and hands it to the
	 * backend, which holds it for the peer; an image is uploaded to the file store first. Blocks
	 * until the backend answered (network off the main thread); throws when not signed in or not
	 * delivered.
	 */
	public void sendMessage(final EMMessage message) throws EaseMobException {
		final Session current = session;
		if (current == null) {
			throw new EaseMobException("not signed in");
		}
		if (message.from == null) {
			message.from = current.user;
		}
		final EMConversation conversation = getConversation(message.to);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (message.type != EMMessage.Type.CMD && conversation.getMessage(message.msgId) == null) {
					conversation.addMessage(message);
				}
			}
		});
		final Exception[] failure = new Exception[1];
		Thread send = new Thread() {
			@Override
			public void run() {
				try {
					if (message.body instanceof ImageMessageBody) {
						ImageMessageBody image = (ImageMessageBody) message.body;
						image.fileId = upload(image.file);
					}
					JSONObject answer = call("send", "from", message.from, "to", message.to, "msg", message.toJson().toString());
					if (!answer.getBoolean("success")) {
						throw new IOException(answer.optString("msg"));
					}
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			send.start();
			try {
				send.join();
			} catch (InterruptedException e) {
				failure[0] = e;
			}
		} else {
			send.run();
		}
		if (failure[0] != null) {
			throw new EaseMobException("send failed: " + failure[0]);
		}
	}

	private void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == main.getLooper()) {
			runnable.run();
		} else {
			main.post(runnable);
		}
	}

	private void tellConnection(final boolean up, final int error) {
		final List<EMConnectionListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<EMConnectionListener>(connectionListeners);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				for (EMConnectionListener listener : listeners) {
					if (up) {
						listener.onConnected();
					} else {
						listener.onDisconnected(error);
					}
				}
			}
		});
	}

	/** On the main looper: files the messages the backend handed over and announces them. */
	private void receive(JSONArray list, boolean offline) throws Exception {
		Set<String> senders = new LinkedHashSet<String>();
		EMMessage last = null;
		for (int i = 0; i < list.length(); i++) {
			EMMessage message = EMMessage.fromJson(list.getJSONObject(i));
			if (message.from != null && EMChatDB.getInstance().isInBlackList(message.from)) {
				continue;
			}
			if (message.body instanceof ImageMessageBody) {
				// the sender's file is not on this device
				((ImageMessageBody) message.body).file = null;
			}
			if (message.type == EMMessage.Type.CMD) {
				synchronized (this) {
					cmdMessages.put(message.msgId, message);
				}
				context.sendBroadcast(new Intent(getCmdMessageBroadcastAction()).setPackage(context.getPackageName()).putExtra("msgid", message.msgId));
				continue;
			}
			message.unread = true;
			getConversation(message.from).addMessage(message);
			if (offline) {
				senders.add(message.from);
				last = message;
			} else {
				Intent intent = new Intent(getNewMessageBroadcastAction()).setPackage(context.getPackageName());
				intent.putExtra("msgid", message.msgId);
				intent.putExtra("from", message.from);
				announce(intent);
			}
		}
		if (last != null) {
			context.sendBroadcast(new Intent(getOfflineMessageBroadcastAction()).setPackage(context.getPackageName()).putExtra("fromuser", senders.toArray(new String[0])));
			notifyNewMessage(last);
		}
	}

	/**
	 * On the main looper: sends the new-message broadcasts one after the other, each when the main
	 * looper is done with the one before (the system delivers one ordered broadcast at a time).
	 */
	private void announce(Intent intent) {
		announcing.add(intent);
		if (announcing.size() == 1) {
			announceNext();
		}
	}

	private void announceNext() {
		context.sendOrderedBroadcast(announcing.get(0), null);
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				announcing.remove(0);
				if (!announcing.isEmpty()) {
					announceNext();
				}
				return false;
			}
		});
	}

	/** Asks the app's notify listener for the texts and posts the status-bar notice. */
	private void notifyNewMessage(EMMessage message) {
		if (message == null) {
			return;
		}
		int fromUsers = 0;
		int unread = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			int count = conversation.getUnreadMsgCount();
			fromUsers += count > 0 ? 1 : 0;
			unread += count;
		}
		OnMessageNotifyListener listener = options.notifyListener;
		String ticker = listener == null ? null : listener.onNewMessageNotify(message);
		String text = listener == null ? null : listener.onLatestMessageNotify(message, fromUsers, unread);
		String title = listener == null ? null : listener.onSetNotificationTitle(message);
		int icon = listener == null ? 0 : listener.onSetSmallIcon(message);
		if (!options.showNotification) {
			return;
		}
		if (icon == 0) {
			icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
		}
		Intent click = options.clickListener == null ? null : options.clickListener.onNotificationClick(message);
		if (click == null) {
			click = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon)
				.setTicker(ticker == null ? message.from : ticker)
				.setContentTitle(title == null ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
				.setContentText(text == null ? unread + "条新消息" : text).setWhen(message.msgTime).setAutoCancel(true)
				.setDefaults((options.noticeBySound ? Notification.DEFAULT_SOUND : 0) | (options.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0));
		if (click != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, click, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, builder.build());
	}

	/** The signed-in account's long poll for the messages the backend holds for it. */
	private class Session extends Thread {
		final String user;
		final int id;
		volatile boolean running = true;

		Session(String user, int id) {
			this.user = user;
			this.id = id;
			setDaemon(true);
		}

		@Override
		public void run() {
			boolean first = true;
			while (running) {
				try {
					JSONObject answer = call("poll", "user", user, "session", String.valueOf(id), "wait", first ? "0" : "5");
					if (!running) {
						return;
					}
					if (!answer.getBoolean("success") && "conflict".equals(answer.optString("msg"))) {
						synchronized (EMChatManager.this) {
							if (session == this) {
								stopSession();
							}
						}
						tellConnection(false, CONFLICT);
						return;
					}
					if (!answer.getBoolean("success")) {
						throw new IOException(answer.optString("msg"));
					}
					if (!connected) {
						connected = true;
						tellConnection(true, 0);
					}
					final JSONArray list = answer.getJSONArray("msg");
					final boolean offline = first;
					first = false;
					if (list.length() > 0) {
						main.post(new Runnable() {
							@Override
							public void run() {
								if (running) {
									try {
										receive(list, offline);
									} catch (Exception e) {
										throw new IllegalStateException(e);
									}
								}
							}
						});
					}
				} catch (Exception e) {
					if (!running) {
						return;
					}
					if (connected) {
						connected = false;
						tellConnection(false, NO_CONNECTION);
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}
	}

	/** POSTs a form call to the IM end of the backend stand-in; answers its JSON. */
	static JSONObject call(String action, String... params) throws Exception {
		StringBuilder form = new StringBuilder("action=").append(action);
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(post(IM_URL, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8")), "UTF-8"));
	}

	/** Uploads a file to the file store stand-in; answers its id there. */
	static String upload(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		byte[] data;
		try {
			data = readAll(in);
		} finally {
			in.close();
		}
		String url = FILE_URL + "?action=upload&name=" + URLEncoder.encode(file.getName(), "UTF-8");
		JSONObject answer = new JSONObject(new String(post(url, "application/octet-stream", data), "UTF-8"));
		if (!answer.getBoolean("success")) {
			throw new IOException(answer.optString("msg"));
		}
		return answer.getString("msg");
	}

	private static byte[] post(String url, String type, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(20000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try {
			return readAll(in);
		} finally {
			in.close();
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
