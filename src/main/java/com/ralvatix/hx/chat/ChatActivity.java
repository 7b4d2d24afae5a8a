/*
 * Shows one chat conversation with the peer from extra "userId" and sends typed text to that peer.
 * onCreate loads the conversation, clears its unread count, fills MessageAdapter and registers
 * msgReceiver for the SDK's new-message action at priority 5; onDestroy unregisters it. A
 * broadcast from this peer is aborted, handed to App as an order or gift, and the list is
 * reloaded. Sending runs on a worker thread, and the list is refreshed on the UI thread whether or
 * not the send succeeded.
 */
package com.ralvatix.hx.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.component.WebImageView;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.util.ToastUtil;
import com.ralvatix.view.ScreenGiftView;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面：与chatTo(extra "userId")的会话，收到对方的新消息时刷新(对方的预约和礼物交给App)，输入文字发送
 */
public class ChatActivity extends BaseActivity {

	/**
	 * Peer id from the "userId" extra; it selects the conversation and filters incoming
	 * broadcasts.
	 */
	protected String chatTo;
	protected EMConversation conversation;
	protected MessageAdapter adapter;
	protected ListView listView;
	protected View mainView;
	protected TextView top_call;
	private TextView inputView;

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages from other senders are left alone, so other receivers still handle them.
			if (chatTo.equals(intent.getStringExtra("from"))) {
				// Stops lower-priority receivers of the ordered broadcast from also handling this
				// peer's message while the chat is open.
				abortBroadcast();
				// 对方的预约(弹出预约框)和礼物
				EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
				// receiveGift runs only when isOrderMessage returns false.
				if (!App.getInstance().isOrderMessage(ChatActivity.this, message, chatTo, true)) {
					App.getInstance().receiveGift(message);
				}
				// Messages that arrive while the chat is open are marked read before the list
				// reloads.
				conversation.resetUnsetMsgCount();
				adapter.refresh(conversation);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainView = getLayoutInflater().inflate(R.layout.activity_chat, null);
		setContentView(mainView);
		chatTo = getIntent().getStringExtra("userId");
		conversation = EMChatManager.getInstance().getConversation(chatTo);
		conversation.resetUnsetMsgCount();
		listView = (ListView) findViewById(R.id.list);
		adapter = new MessageAdapter();
		adapter.refresh(conversation);
		listView.setAdapter(adapter);
		top_call = (TextView) findViewById(R.id.top_call);
		inputView = (TextView) findViewById(R.id.et_sendmessage);
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 5 puts this receiver ahead of lower-priority receivers for the same action,
		// which lets abortBroadcast hide the message from them.
		filter.setPriority(5);
		registerReceiver(msgReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.btn_send:
			String content = inputView.getText().toString();
			// Whitespace-only input is ignored and stays in the box; any other text is sent as
			// typed, spaces included.
			if (content.trim().length() > 0) {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				message.setReceipt(chatTo);
				// The sender's user name travels in the "chat_name" attribute.
				message.setAttribute("chat_name", App.getInstance().getUserInfo().getUserName());
				message.addBody(new TextMessageBody(content));
				sendMessage(message);
				// The box is cleared at once, before the background send finishes.
				inputView.setText(null);
			}
			break;
		}
	}

	/**
	 * 发出消息(不在界面线程上等)，发完刷新列表
	 */
	public void sendMessage(final EMMessage message) {
		// Keeps the blocking send off the UI thread. On EaseMobException a failure toast is shown,
		// and the refresh below runs in both cases.
		new Thread() {
			@Override
			public void run() {
				try {
					EMChatManager.getInstance().sendMessage(message);
				} catch (EaseMobException e) {
					Logger.e("send message " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(ChatActivity.this, "发送失败");
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.refresh(conversation);
					}
				});
			}
		}.start();
	}

	/**
	 * 满屏落下礼物的动画(图片gift_animation_礼物id)
	 */
	protected void drawGiftAnimation(int giftId) {
		// Looks up the drawable by name at runtime, e.g. gift 7 gives gift_animation_7; an unknown
		// id returns 0 and nothing is shown.
		int image = getResources().getIdentifier("gift_animation_" + giftId, "drawable", getPackageName());
		if (image != 0) {
			final ScreenGiftView giftView = (ScreenGiftView) findViewById(R.id.gift_parent);
			giftView.setVisibility(View.VISIBLE);
			giftView.setCallback(new ScreenGiftView.OverCallback() {
				@Override
				public void over() {
					// The view hides itself once ScreenGiftView reports that the animation is
					// over.
					giftView.setVisibility(View.GONE);
				}
			});
			giftView.setGiftAnimation(BitmapFactory.decodeResource(getResources(), image));
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	/**
	 * 会话中的消息，自己发的在右边；图片消息显示图片
	 */
	public class MessageAdapter extends BaseAdapter {
		/** 收到的文字、发出的文字、收到的图片、发出的图片 */
		private final int[] ROWS = {R.layout.row_received_message, R.layout.row_sent_message,
				R.layout.row_received_picture, R.layout.row_sent_picture};
		/**
		 * Replaced with a fresh copy of the conversation's messages on each refresh.
		 */
		private List<EMMessage> messages = new ArrayList<EMMessage>();

		public void refresh(EMConversation conversation) {
			messages = new ArrayList<EMMessage>(conversation.getAllMessages());
			notifyDataSetChanged();
			// Jumps to the last, newest row after each refresh.
			listView.setSelection(getCount() - 1);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return ROWS.length;
		}

		@Override
		public int getItemViewType(int position) {
			EMMessage message = messages.get(position);
			// The index matches ROWS: +1 when the sender is the local guid, +2 for an image, so a
			// sent image is 1 + 2 = 3, row_sent_picture.
			return (Common.getGuid(ChatActivity.this).equals(message.getFrom()) ? 1 : 0) + (message.getType() == EMMessage.Type.IMAGE ? 2 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when no recycled view exists; ListView reuses views only within
				// the same type, so the layout always matches.
				convertView = LayoutInflater.from(parent.getContext()).inflate(ROWS[getItemViewType(position)], null);
			}
			EMMessage message = messages.get(position);
			((TextView) convertView.findViewById(R.id.timestamp)).setText(DateFormat.format("MM-dd kk:mm", message.getMsgTime()));
			if (message.getBody() instanceof ImageMessageBody) {
				// 图片：本机有文件时显示文件，否则从服务器取
				ImageMessageBody image = (ImageMessageBody) message.getBody();
				// Uses the local file while it still exists; otherwise the remote URL is loaded.
				File local = image.getLocalUrl() == null ? null : new File(image.getLocalUrl());
				((WebImageView) convertView.findViewById(R.id.iv_sendPicture)).load(local != null && local.exists()
						? Uri.fromFile(local).toString() : image.getRemoteUrl());
			} else {
				((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(SmileUtils.getSmiledText(parent.getContext(),
						NearServiceActivity.getMessageDigest(message, parent.getContext())), TextView.BufferType.SPANNABLE);
			}
			return convertView;
		}
	}
}
