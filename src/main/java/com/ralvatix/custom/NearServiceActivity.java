/*
 * Main screen with four pages: nearby technicians, conversations, find and my. All four are
 * inflated into one container and switched by visibility. On create it shows first-load or cached
 * technicians and starts a location fix that reloads the list from the server. It also binds the
 * chat service, registers for new-message broadcasts and, for a jishi, starts HeartService. An
 * open ChatActivity registers through setChatScreen; chat service callbacks are moved onto the UI
 * thread and then passed to it. Static helpers parse user and technician JSON and open chats.
 */
package com.ralvatix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.ralvatix.adapter.BaseJishiAdapter;
import com.ralvatix.adapter.JishiAdapter;
import com.ralvatix.adapter.ShopJishiAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.ChatActivity;
import com.ralvatix.chat.CareActivity;
import com.ralvatix.chat.FansActivity;
import com.ralvatix.chat.JiShiRegActivity;
import com.ralvatix.chat.RegisterActivity;
import com.ralvatix.chat.ScoreZoneActivity;
import com.ralvatix.chat.ShareActivity;
import com.ralvatix.chat.chat_call;
import com.ralvatix.chat.chat_srv;
import com.ralvatix.chat.hx.R;
import com.ralvatix.chat.service.HeartService;
import com.ralvatix.chat.service.ReceiverChatMessageService;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.data.ChatInfo;
import com.ralvatix.data.ComeBookInfo;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.data.LoadFirstData;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.dialog.AllBusinessDialog;
import com.ralvatix.dialog.YuyueDialog;
import com.ralvatix.gift.ExchangeGiftActivity;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.score.zone.AboutUsActivity;
import com.ralvatix.score.zone.MyGiftActivity;
import com.ralvatix.score.zone.ScoreRecordActivity;
import com.ralvatix.score.zone.ToSpendActivity;
import com.ralvatix.ui.my.MySettingActivity;
import com.ralvatix.ui.mycard.MyCardActivity;
import com.ralvatix.ui.newui.myincome.MyIncomeActivity;
import com.ralvatix.ui.tools.AuthHelpActivity;
import com.ralvatix.ui.tools.LMLeidaActivity;
import com.ralvatix.ui.tools.ShakeFindActivity;
import com.ralvatix.buzhang.ShopFansActivity;
import com.ralvatix.buzhang.VerifyNumberActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：附近的技师、消息、发现、我的四页
 */
public class NearServiceActivity extends Activity implements View.OnClickListener {

	/**
	 * TABS, PAGES and TITLES line up by index: tab i shows page i under title i, so they must keep
	 * the same length and order.
	 */
	private static final int[] TABS = {R.id.main_tab1, R.id.main_tab2, R.id.main_tab3, R.id.main_tab4};
	private static final int[] PAGES = {R.layout.near_jishi, R.layout.main_message, R.layout.find, R.layout.my_info_page};
	private static final String[] TITLES = {"附近技师", "消息", "发现", "我的"};
	/** 发现页和我的页上的入口及其界面 */
	private static final int[] ENTRIES = {R.id.find_leida, R.id.find_laugh, R.id.find_invate, R.id.find_shop_fans,
			R.id.find_verify_number, R.id.my_card, R.id.my_exchange, R.id.my_fans, R.id.my_gift, R.id.my_page_about,
			R.id.my_page_to_setting, R.id.my_score_to_thing, R.id.my_page_auth_arrow, R.id.my_page_auth_star, R.id.my_page_choose_user,
			R.id.my_want_add_score, R.id.score_record_parent, R.id.find_shop, R.id.find_guest, R.id.my_page_care};
	/**
	 * Lines up with ENTRIES: a click on ENTRIES[i] starts SCREENS[i], so an entry and its screen
	 * must be added at the same position.
	 */
	private static final Class<?>[] SCREENS = {LMLeidaActivity.class, ShakeFindActivity.class, ShareActivity.class,
			ShopFansActivity.class, VerifyNumberActivity.class, MyCardActivity.class, ExchangeGiftActivity.class,
			FansActivity.class, MyGiftActivity.class, AboutUsActivity.class, MySettingActivity.class,
			ScoreZoneActivity.class, RegisterActivity.class, AuthHelpActivity.class, JiShiRegActivity.class, ToSpendActivity.class,
			ScoreRecordActivity.class, NearShopActivity.class, NeedSquareActivity.class, CareActivity.class};

	private App app;
	/**
	 * One inflated view for each PAGES entry. onCreate fills the array before showPage or
	 * changeFindWhoText reads it.
	 */
	private View[] pages = new View[PAGES.length];
	/**
	 * The same list object is held by the technician adapter, so showJishis changes its contents
	 * rather than replacing it.
	 */
	private List<JishiInfo> jishis = new ArrayList<JishiInfo>();
	private BaseJishiAdapter jishiAdapter;
	private ConversationAdapter msgAdapter;
	/**
	 * The coordinates stay 0 until first-load data or a location fix sets them. setLocation,
	 * chooseBusiness and every entry screen started from onClick read them.
	 */
	private double longitude, latitude;
	private String detailaddr, position;
	private LocationUtil locUtil;
	/**
	 * Null until chooseBusiness is given a business; the nearby query then sends type 0.
	 */
	private HangYe business;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private chat_srv chatService;
	/** 打开着的旧聊天界面 */
	private ChatActivity chatScreen;
	/** 旧聊天界面里各会话的消息 */
	private Map<String, List<ChatInfo>> chatLists = new HashMap<String, List<ChatInfo>>();

	/** 聊天服务的回调：来了消息，预约单变了 */
	private chat_call.Stub chatCall = new chat_call.Stub() {
		// Binder callbacks may arrive off the UI thread, so the message handling is posted with
		// runOnUiThread.
		@Override
		public void comeAMessage(final String from, final String fromName, final String body, final int type) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doComeMessage(from, fromName, body, type, false);
				}
			});
		}

		@Override
		public void updateOrderState(String from) throws RemoteException {
			updateBillOnUi(from);
		}

		@Override
		public void finishChat() throws RemoteException {
			// When a chat finishes, the bill for the service's current bill guid is refreshed.
			updateBillOnUi(chatService.getBillGuid());
		}

		@Override
		public void getGiftAnimation(String from, String gift) {
		}

		@Override
		public void clearChatMsgs(String from) {
		}

		@Override
		public void updateChatTop(String from, String userName) throws RemoteException {
			updateBillOnUi(from);
		}

		@Override
		public void updateTimeRecord(int seconds) {
		}
	};

	/**
	 * Once bound, it passes the user's type, id, name and encrypted guid to the service, then
	 * registers chatCall. A failure is only logged, so the service can stay bound without the
	 * callback.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			chatService = chat_srv.Stub.asInterface(service);
			if (chatService != null) {
				UserInfo user = app.getUserInfo();
				try {
					chatService.setUserInfo(user.getUserType(), user.getMemberID(), user.getUserName(),
							Common.encrypt(Common.getGuid(app), "ENCRYPTION_KEY"));
					chatService.registerCB(chatCall);
				} catch (Exception e) {
					Logger.e("set service user " + e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			chatService = null;
		}
	};

	/**
	 * Every new-message broadcast just rebuilds the conversation list and the unread badge.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set before the container and the tab and entry views are looked up
		// below.
		setContentView(R.layout.main);
		app = App.getInstance();
		app.setMainActivity(this);
		ViewGroup content = (ViewGroup) findViewById(R.id.main_content_parent);
		// Each page is added to the container, and its tab gets this activity as click listener;
		// onClick maps the id back to the index.
		for (int i = 0; i < PAGES.length; i++) {
			pages[i] = getLayoutInflater().inflate(PAGES[i], content, false);
			content.addView(pages[i]);
			findViewById(TABS[i]).setOnClickListener(this);
		}
		for (int id : ENTRIES) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.main_msg_search).setOnClickListener(this);
		findViewById(R.id.rl_my_income).setOnClickListener(this);
		findViewById(R.id.rl_all_worktime).setOnClickListener(this);
		findViewById(R.id.main_business_name).setOnClickListener(this);

		ListView jishiList = (ListView) findViewById(R.id.jishi_list);
		// 部长看的是本店的技师，可以把技师清除出本店
		jishiAdapter = app.getUserInfo().getUserType() == UserInfo.BUZHANG ? new ShopJishiAdapter(jishis) : new JishiAdapter(jishis);
		jishiList.setAdapter(jishiAdapter);
		// Opens a chat with the tapped technician and passes the shop name and address joined by a
		// comma.
		jishiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JishiInfo jishi = jishis.get(position);
				toChatActivity(view.getContext(), jishi.getGuid(), jishi.getJishiName(), jishi.getId(),
						jishi.getVideoPath(), jishi.getWorkNumber(), jishi.getShopName() + "," + jishi.getShopAddr());
			}
		});
		ListView msgList = (ListView) findViewById(R.id.main_msg_list);
		msgAdapter = new ConversationAdapter();
		msgList.setAdapter(msgAdapter);
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A conversation's user name is the partner's guid; the display name comes from
				// the same lookup the row uses.
				String guid = msgAdapter.getItem(position).getUserName();
				toChatActivity(view.getContext(), guid, msgAdapter.getChatName(guid), 0, null, null, null);
			}
		});

		LoadFirstData first = app.getFirstData();
		// The first-load position is used only when it is real; 0 and Double.MIN_VALUE both count
		// as no position. Otherwise the list last saved by setLocation is shown until a fix
		// arrives.
		if (first != null && first.getLongtitude() != 0 && first.getLongtitude() != Double.MIN_VALUE) {
			longitude = first.getLongtitude();
			latitude = first.getLatitude();
			detailaddr = first.getDetailaddr();
			position = first.getPosition();
			if (first.getJishis() != null) {
				showJishis(first.getJishis());
			}
		} else {
			// getJishiList returns an empty list when this text is null or not a JSON array.
			showJishis(getJishiList(Common.getStringFromFile(new File(Common.getCacheDir(this, "cache"), "near_jishi"))));
		}
		locUtil = new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A fix whose longitude is Double.MIN_VALUE is ignored. The first other fix stops
				// further updates, stores the address and reloads the list for that spot.
				if (location.getLongitude() != Double.MIN_VALUE) {
					// Inside the listener, this is the listener that was registered, so that is
					// the one removed.
					locUtil.stopLocation(this);
					detailaddr = location.getAddrStr();
					position = location.getProvince() + "," + location.getCity() + "," + location.getDistrict();
					setLocation(location.getLongitude(), location.getLatitude());
				}
			}
		});

		// The pages are inflated by now, so showPage and changeFindWhoText can set the title and
		// initMyPage can fill the my page.
		showPage(0);
		initMyPage();
		initPopState();
		changeFindWhoText(null);
		refreshMessages();
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// The priority orders this receiver against others for the same ordered broadcast.
		filter.setPriority(3);
		registerReceiver(msgReceiver, filter);
		// chatService stays null until onServiceConnected runs, so early calls through it are
		// skipped.
		bindService(new Intent(this, ReceiverChatMessageService.class), connection, Context.BIND_AUTO_CREATE);
		if (app.getUserInfo().getUserType() == UserInfo.JISHI) {
			startService(new Intent(this, HeartService.class));
		}
		// Handles the launch intent here; intents that arrive later come through onNewIntent.
		openChat(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openChat(intent);
	}

	/** 点了新消息通知时，打开与对方的聊天；账号在别的手机上登录了(conflict)时，告知后退出 */
	private void openChat(Intent intent) {
		// The dialog hides its cancel button and cannot be cancelled, so the only way out is the
		// sure button, which also finishes this screen.
		if (intent.getBooleanExtra("conflict", false)) {
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.setContentView(R.layout.dialog_sure_cancel);
			dialog.setCancelable(false);
			dialog.show();
			((TextView) dialog.findViewById(R.id.dialog_message)).setText("你的账号已在别的手机上登录！");
			dialog.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
			dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
		}
		// The chat_to extra opens that chat; the conflict dialog, if any, has already been shown.
		String chatTo = intent.getStringExtra("chat_to");
		if (chatTo != null) {
			toChatActivity(this, chatTo, intent.getStringExtra("chat_name"), 0, null, null, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshMessages();
		// 送礼、兑换、提现或后台刷新了用户资料后，我的页显示App里当前的用户
		setPageViewInfo(app);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locUtil.stopLocation(null);
		unregisterReceiver(msgReceiver);
		// The callback is removed only while the service is connected; the unbind happens either
		// way.
		if (chatService != null) {
			try {
				chatService.unregisterCB(chatCall);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbindService(connection);
		stopService(new Intent(this, HeartService.class));
		// App may already point to a newer main activity; it is cleared only if it still points to
		// this one.
		if (app.getMainActivity() == this) {
			app.setMainActivity(null);
		}
	}

	@Override
	public void onClick(View v) {
		// Tabs are matched first, then entries by index into SCREENS, then the remaining
		// single-purpose views.
		for (int i = 0; i < TABS.length; i++) {
			if (v.getId() == TABS[i]) {
				showPage(i);
				return;
			}
		}
		for (int i = 0; i < ENTRIES.length; i++) {
			if (v.getId() == ENTRIES[i]) {
				// Each entry screen receives the current coordinates, region and address as
				// extras.
				startActivity(new Intent(this, SCREENS[i]).putExtra("longitude", longitude).putExtra("latitude", latitude)
						.putExtra("position", position).putExtra("detailaddr", detailaddr));
				return;
			}
		}
		if (v.getId() == R.id.main_msg_search) {
			startActivity(new Intent(this, SearchActivity.class).putExtra("type", SearchActivity.SEARCH_MSG));
		} else if (v.getId() == R.id.rl_my_income || v.getId() == R.id.rl_all_worktime) {
			// 我的收入(1)和上钟排行(2)是同一个界面
			startActivity(new Intent(this, MyIncomeActivity.class).putExtra("comeFrom", v.getId() == R.id.rl_my_income ? 1 : 2));
		} else if (v.getId() == R.id.main_business_name) {
			new AllBusinessDialog().show(this, app.getHangyes());
		}
	}

	private void showPage(int index) {
		for (int i = 0; i < pages.length; i++) {
			// Only the chosen page is visible, and each tab's selected state follows it.
			pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
			findViewById(TABS[i]).setSelected(i == index);
		}
		((TextView) findViewById(R.id.main_top_center_text)).setText(TITLES[index]);
		// The nearby page's title depends on user type, so it is recomputed whenever that tab is
		// shown.
		if (index == 0) {
			changeFindWhoText(null);
		}
	}

	private void showJishis(List<JishiInfo> list) {
		// Changes the list the adapter holds in place, then redraws. The calls come from onCreate
		// and onPostExecute, both on the UI thread.
		jishis.clear();
		jishis.addAll(list);
		jishiAdapter.notifyDataSetChanged();
	}

	/**
	 * 新位置：重新取附近的技师(部长取本店的技师)
	 */
	public void setLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		// The request runs off the UI thread; onPostExecute shows the result unless the activity
		// is finishing.
		new AsyncTask<Void, Void, List<JishiInfo>>() {
			@Override
			protected List<JishiInfo> doInBackground(Void... params) {
				// A buzhang gets every technician of the user's shop id. Everyone else gets page
				// 1, size 20, of technicians near the stored position for the chosen business
				// type, which is 0 when none is chosen.
				String jishiResult = app.getUserInfo().getUserType() == UserInfo.BUZHANG ? Common.getNetString(getApplication(),
						"http://server.example/shop.aspx", new String[] {"action", "getalltech",
						"shopid", String.valueOf(app.getUserInfo().getShopID())}) : Common.getNetString(getApplication(), "http://api.example/member.aspx", new String[] {
						"action", "getneartech",
						"longitude", String.valueOf(NearServiceActivity.this.longitude),
						"latitude", String.valueOf(NearServiceActivity.this.latitude),
						"page", "1",
						"size", "20",
						"type", String.valueOf(business == null ? 0 : business.getId()),
						"guid", Common.getGuid(NearServiceActivity.this)}, false);
				List<JishiInfo> list = getJishiList(jishiResult);
				// Only a non-empty list replaces the cache file, so an empty or failed reply
				// leaves the last good list for the next start.
				if (list.size() > 0) {
					try {
						Common.saveBuffer(new File(Common.getCacheDir(getApplicationContext(), "cache"), "near_jishi"), jishiResult.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<JishiInfo> result) {
				if (!isFinishing()) {
					showJishis(result);
				}
			}
		}.execute();
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getDetailaddr() {
		return detailaddr;
	}

	public String getPosition() {
		return position;
	}

	/**
	 * 选了行业(null为没有选)：重新取这个行业的附近技师
	 */
	public void chooseBusiness(HangYe hangYe) {
		// A null choice leaves the current business and the list unchanged.
		if (hangYe != null) {
			business = hangYe;
			((TextView) findViewById(R.id.main_business_name)).setText(business.getName());
			// Reloads at the stored position; before any fix or first-load data that is 0, 0.
			setLocation(longitude, latitude);
		}
	}

	/**
	 * 附近页的标题：text为null时按用户类型，技师找的是附近的人
	 */
	public void changeFindWhoText(String text) {
		if (text == null) {
			// With no text given, a jishi sees the people-nearby title and other users see the
			// first tab's title.
			text = app.getUserInfo().getUserType() == UserInfo.JISHI ? "附近的人" : TITLES[0];
		}
		// The title bar is shared by all pages, so it is written only while the nearby page is
		// showing.
		if (pages[0].getVisibility() == View.VISIBLE) {
			((TextView) findViewById(R.id.main_top_center_text)).setText(text);
		}
	}

	/**
	 * 技师的在线状态(1隐身 2空闲 3忙碌)，只有技师显示
	 */
	public void initPopState() {
		UserInfo user = app.getUserInfo();
		View stateParent = findViewById(R.id.jishi_state_parent);
		if (user.getUserType() == UserInfo.JISHI) {
			stateParent.setVisibility(View.VISIBLE);
			String[] states = {"隐身", "空闲", "忙碌"};
			// A state outside 1 to 3 shows as free: 0 becomes 2, which is label index 1.
			int state = user.getState() >= 1 && user.getState() <= 3 ? user.getState() : 2;
			((TextView) findViewById(R.id.jishi_state_label)).setText(states[state - 1]);
		} else {
			stateParent.setVisibility(View.GONE);
		}
	}

	/**
	 * 我的页：按用户类型显示入口(部长的本店粉丝和验劵，技师的认证、粉丝、收入和上钟排行)，再填上用户资料
	 */
	public void initMyPage() {
		UserInfo user = app.getUserInfo();
		// VISIBLE or GONE is worked out once per role, then applied to each of that role's
		// entries.
		int buzhang = user.getUserType() == UserInfo.BUZHANG ? View.VISIBLE : View.GONE;
		findViewById(R.id.find_shop_fans).setVisibility(buzhang);
		findViewById(R.id.find_verify_number).setVisibility(buzhang);
		int jishi = user.getUserType() == UserInfo.JISHI ? View.VISIBLE : View.GONE;
		findViewById(R.id.my_page_auth_arrow).setVisibility(jishi);
		findViewById(R.id.my_page_auth_star).setVisibility(jishi);
		findViewById(R.id.my_fans).setVisibility(jishi);
		findViewById(R.id.rl_my_income).setVisibility(jishi);
		findViewById(R.id.rl_all_worktime).setVisibility(jishi);
		setPageViewInfo(app);
	}

	/**
	 * 用户资料显示到我的页上
	 */
	public void setPageViewInfo(App app) {
		UserInfo user = app.getUserInfo();
		((TextView) findViewById(R.id.my_info_name)).setText(user.getUserName());
		((TextView) findViewById(R.id.my_scroce)).setText(String.valueOf(user.getVScore()));
		((TextView) findViewById(R.id.my_info_week)).setText("本周 " + user.getWeekScore());
		((TextView) findViewById(R.id.my_info_today)).setText("推荐码 " + user.getInvateCode());
		updateHead();
	}

	public void updateHead() {
		ImageView head = (ImageView) findViewById(R.id.my_info_head);
		// Shows the placeholder head when App holds no head bitmap.
		if (app.getMyHeadImage() != null) {
			head.setImageBitmap(app.getMyHeadImage());
		} else {
			head.setImageResource(R.drawable.temp_head_rect);
		}
	}

	/**
	 * 来了一条消息：刷新消息页，弹出收到的预约；有内容时交给打开着的旧聊天界面
	 */
	public void doComeMessage(String from, String name, String body, int type, boolean send) {
		refreshMessages();
		ComeBookInfo book = app.getComeBook();
		// Each call shows a YuyueDialog for the booking App holds, if any.
		if (book != null) {
			new YuyueDialog(this, book);
		}
		// A message with no body only refreshes the list. A message with a body is shown inline
		// when it comes from the open chat's partner, and as a notice from someone else otherwise.
		if (chatScreen != null && body != null) {
			if (from.equals(chatScreen.getChatTo())) {
				chatScreen.comeAMessage(new ChatInfo(from, name, body, type, System.currentTimeMillis()));
			} else {
				chatScreen.comeOtherMessage(name, body);
			}
		}
	}

	/**
	 * 发出了一条消息：刷新消息页，返回与chatTo的消息列表(旧聊天界面以它显示)
	 */
	public List<ChatInfo> addSendMsg(String chatTo, ChatInfo chatInfo, String chatName) {
		refreshMessages();
		// The list is the same object the old chat screen displays, so adding here changes what it
		// shows.
		List<ChatInfo> list = getChatList(chatTo);
		list.add(chatInfo);
		return list;
	}

	/**
	 * 旧聊天界面打开了(关闭时为null)：返回它与对方的消息列表
	 */
	public List<ChatInfo> setChatScreen(ChatActivity chat) {
		chatScreen = chat;
		// Returns the list stored in chatLists, so messages added later through addSendMsg appear
		// in it.
		return chat == null ? null : getChatList(chat.getChatTo());
	}

	private List<ChatInfo> getChatList(String chatTo) {
		List<ChatInfo> list = chatLists.get(chatTo);
		// Created on first use for each partner and kept for the life of this activity.
		if (list == null) {
			list = new ArrayList<ChatInfo>();
			chatLists.put(chatTo, list);
		}
		return list;
	}

	/**
	 * 聊天服务里与guid的预约单记到App里，刷新旧聊天界面的预约按钮
	 */
	private void updateBillOnUi(final String guid) {
		// Called from binder callbacks, so the service query and the App update run on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					updateBill(guid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void updateBill(String guid) throws RemoteException {
		// A null guid skips the bill lookup but still refreshes the chat screen's button.
		if (guid != null) {
			OrderInfo order = chatService.getBill(guid);
			// When the service has no bill for this guid, App drops its copy; otherwise it stores
			// the service's order.
			if (order == null) {
				app.removeBill(guid);
			} else {
				app.addBill(guid, order);
			}
		}
		if (chatScreen != null) {
			chatScreen.updateTopRightButton();
		}
	}

	public void sendMessage(String chatTo, String body, int type) {
		// With no connected service the message is not sent and nothing is reported.
		if (chatService != null) {
			try {
				chatService.sendMessage(chatTo, body, type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendMessageCommand(String chatTo, String body, String[] params) {
		if (chatService != null) {
			try {
				chatService.sendMessageCommand(chatTo, body, params);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void refreshMessages() {
		// Only conversations with at least one message are listed, and the unread total is summed
		// over those alone.
		List<EMConversation> conversations = new ArrayList<EMConversation>();
		int notRead = 0;
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			if (conversation.getMsgCount() > 0) {
				conversations.add(conversation);
				notRead += conversation.getUnreadMsgCount();
			}
		}
		// Newest last message first: comparing b to a reverses the natural order, so times 300 and
		// 100 sort as 300, 100.
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				return Long.valueOf(b.getLastMessage().getMsgTime()).compareTo(a.getLastMessage().getMsgTime());
			}
		});
		msgAdapter.update(conversations);
		TextView number = (TextView) findViewById(R.id.message_come_number);
		number.setText(String.valueOf(notRead));
		// INVISIBLE hides a zero count but keeps the badge's space in the layout.
		number.setVisibility(notRead > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void toChatActivity(Context context, String chatTo, String chatToName, int memberID, String videoPath, String workID, String address) {
		toChatActivityStatic(context, chatTo, chatToName, memberID, videoPath, workID, address);
	}

	/** 系统账号：它们的消息在系统消息界面里 */
	private static final List<String> SYSTEM_USERS = Arrays.asList("admin", "award", "notice", "server", "shop");

	/**
	 * 打开与chatTo的聊天(系统账号打开系统消息)
	 */
	public static void toChatActivityStatic(Context context, String chatTo, String chatToName, int memberID, String videoPath, String workID, String address) {
		// System accounts open SystemMsgActivity. The user's own guid gets a toast instead of a
		// chat. Anyone else opens MyChatCopy with these extras.
		if (SYSTEM_USERS.contains(chatTo)) {
			context.startActivity(new Intent(context, SystemMsgActivity.class).putExtra("userId", chatTo).putExtra("name", chatToName));
		} else if (chatTo.equals(Common.getGuid(context))) {
			MyToast.showToast(context, "自己和自己聊没意思吧！", Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(context, MyChatCopy.class);
			intent.putExtra("userId", chatTo);
			intent.putExtra("chat_name", chatToName);
			intent.putExtra("member_id", memberID);
			intent.putExtra("work_id", workID);
			intent.putExtra("address", address);
			intent.putExtra("video_path", videoPath);
			context.startActivity(intent);
		}
	}

	/**
	 * 消息的摘要：文字消息为文字，图片为[图片]
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		MessageBody body = message.getBody();
		if (body instanceof TextMessageBody) {
			return ((TextMessageBody) body).getMessage();
		}
		// Any other non-text type gives an empty string.
		return message.getType() == EMMessage.Type.IMAGE ? "[图片]" : "";
	}

	/**
	 * 从缓存文件读用户资料
	 */
	public static void initUserInfo(App app, File userCache) {
		// App's current user is left as it was when the file cannot be read or parsed.
		UserInfo info = getUserInfo(Common.getStringFromFile(userCache));
		if (info != null) {
			app.setUserInfo(info);
		}
	}

	/**
	 * 解析用户资料(member.aspx getmember的应答)，读不了时为null
	 */
	public static UserInfo getUserInfo(String userString) {
		if (userString == null) {
			return null;
		}
		try {
			// The reply carries status at the top level and the member fields under msg.
			// member_id, member_name and status are required; the opt fields fall back to 0, "" or
			// false when absent.
			JSONObject json = new JSONObject(userString);
			JSONObject obj = json.getJSONObject("msg");
			UserInfo info = new UserInfo(obj.getInt("member_id"), obj.optInt("shop_id"), json.getInt("status"),
					obj.optString("work_id"), obj.getString("member_name"), obj.optInt("v_totle"), obj.optInt("v_score"),
					obj.optInt("v_week"), obj.optString("image_path"), obj.optString("sh_name"));
			info.setSign(obj.optString("signature"));
			info.setVideoPath(obj.optString("video_path"));
			info.setPhone(obj.optString("tel"));
			info.setInvateCode(obj.optString("invite_code"));
			info.setLinkMan(obj.optString("link_man_name"));
			info.setLevelID(obj.optInt("level_id"));
			info.setShopAddress(obj.optString("sh_addr"));
			info.setJoinTest(obj.optBoolean("is_jointest"));
			info.setImageVerify(obj.optInt("image_verify"));
			info.setVideoVerify(obj.optInt("video_verify"));
			info.setShopVerify(obj.optInt("shop_verify"));
			info.setState(obj.optInt("current_state"));
			return info;
		} catch (JSONException e) {
			Logger.e("user info " + e.getMessage());
			return null;
		}
	}

	/**
	 * 解析技师列表(getneartech、getalltech的应答)，读不了时为空
	 */
	public static List<JishiInfo> getJishiList(String jishiString) {
		List<JishiInfo> list = new ArrayList<JishiInfo>();
		if (jishiString == null) {
			return list;
		}
		try {
			// The reply is a bare JSON array. A malformed entry ends parsing, but the entries
			// before it are kept.
			JSONArray array = new JSONArray(jishiString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// member_id, member_name and mobile_guid are required; a missing one stops the
				// loop at that entry.
				list.add(new JishiInfo(obj.getInt("member_id"), obj.optInt("shop_id"), obj.getString("member_name"),
						obj.getString("mobile_guid"), obj.optString("work_id"), obj.optBoolean("is_worked"),
						obj.optLong("free_time"), obj.optString("image_path"), obj.optString("video_path"),
						obj.optString("tel"), obj.optInt("v_score"), obj.optInt("v_week"), obj.optString("sh_name"),
						obj.optString("sh_addr"), obj.optString("sh_tel"), Common.getNetTime(obj.optString("create_time")),
						obj.optInt("distance"), obj.optString("signature"), obj.optInt("current_state")));
			}
		} catch (JSONException e) {
			Logger.e("jishi list " + e.getMessage());
		}
		return list;
	}

	/**
	 * 消息页的会话列表
	 */
	class ConversationAdapter extends BaseAdapter {
		private List<EMConversation> conversations = new ArrayList<EMConversation>();

		void update(List<EMConversation> list) {
			// Takes the fresh list that refreshMessages builds on each call, rather than copying
			// it.
			conversations = list;
			notifyDataSetChanged();
		}

		/** 对方的名字：本地存的，否则是对方消息里带的 */
		String getChatName(String guid) {
			String name = null;
			// A name in the local head_image table wins; if several rows match, the last one is
			// kept.
			Cursor c = ChatDB.getInstance(NearServiceActivity.this).getDatabase().rawQuery(
					"select user_name from head_image where guid=?", new String[] {guid});
			while (c.moveToNext()) {
				name = c.getString(0);
			}
			c.close();
			if (name == null) {
				// Otherwise scans the conversation for a chat_name attribute on a message from the
				// partner. A name found on any other message is reset to null, so only the
				// partner's own name can be chosen.
				for (EMMessage message : EMChatManager.getInstance().getConversation(guid).getAllMessages()) {
					try {
						name = message.getStringAttribute("chat_name");
					} catch (EaseMobException e) {
						// 自己发的消息里是自己的名字
					}
					if (guid.equals(message.getFrom()) && name != null) {
						break;
					}
					name = null;
				}
			}
			// Falls back to the guid itself when no name is found.
			return name == null ? guid : name;
		}

		@Override
		public int getCount() {
			return conversations.size();
		}

		@Override
		public EMConversation getItem(int position) {
			return conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent. Rows are reused, so every field is set again below.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_message_item, null);
			}
			EMConversation conversation = conversations.get(position);
			EMMessage last = conversation.getLastMessage();
			((TextView) convertView.findViewById(R.id.jishi_item_name)).setText(getChatName(conversation.getUserName()));
			((TextView) convertView.findViewById(R.id.jishi_state)).setText(getMessageDigest(last, parent.getContext()));
			((TextView) convertView.findViewById(R.id.jishi_distance)).setText(DateFormat.format("MM-dd kk:mm", last.getMsgTime()));
			((ImageView) convertView.findViewById(R.id.jishi_head)).setImageBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect));
			TextView notRead = (TextView) convertView.findViewById(R.id.message_not_read_number);
			notRead.setText(String.valueOf(conversation.getUnreadMsgCount()));
			notRead.setVisibility(conversation.getUnreadMsgCount() > 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
