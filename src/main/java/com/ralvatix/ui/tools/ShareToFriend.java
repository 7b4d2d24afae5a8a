/*
 * Lets the user pick one of their recent chat conversations and sends whatever the launching share
 * intent carries to it, as a single text or image message. onCreate sends a user who is not logged
 * in to the start screen. Otherwise it loads the non-empty conversations, newest first, into
 * chatMsgs and looks up each peer's display name into conversationInfos. MessageAdapter draws rows
 * from those two collections, and the click handler uses the clicked position to index the same
 * chatMsgs list.
 */
package com.ralvatix.ui.tools;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.ralvatix.chat.App;
import com.ralvatix.chat.StartActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.ConversationInfo;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.hx.chat.SmileUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ShareToFriend extends BaseActivity {
	/**
	 * Ordered by last message time, newest first; the adapter and the click handler both index it
	 * by row position, so it must not change between drawing and clicking.
	 */
	private List<EMConversation> chatMsgs;
	/**
	 * Filled from the local head_image table; a guid with no matching row gets no entry, and its
	 * row shows the placeholder name.
	 */
	private Map<String, ConversationInfo> conversationInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App app = (App) getApplication();
		// With no logged-in user nothing is loaded or shown; the activity hands off to
		// StartActivity and closes.
		if (app.getUserInfo() == null) {
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			finish();
		} else {
			conversationInfos = new HashMap<String, ConversationInfo>();
			chatMsgs = loadConversationsWithRecentChat();
			ChatDB chatDB = ChatDB.getInstance(this);
			SQLiteDatabase db = chatDB.getDatabase();
			for (int i = 0; i < chatMsgs.size(); i++) {
				String guid = chatMsgs.get(i).getUserName();
				// If several rows match one guid, put overwrites, so the last row read supplies
				// the name.
				Cursor cursor = db.rawQuery("select user_name from head_image where guid=?", new String[] { guid });
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					Logger.d(guid + "   name = " + name);
					conversationInfos.put(guid, new ConversationInfo(name));
				}
				cursor.close();
			}
			setContentView(R.layout.share_message_to_chat);
			((TextView) findViewById(R.id.top_title)).setText("消息列表");
			findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ShareToFriend.this.finish();
				}

			});
			ListView share_chat_list = (ListView) findViewById(R.id.share_chat_list);
			share_chat_list.setAdapter(new MessageAdapter());
			share_chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// The MIME type picks the message kind: any type containing "text" sends
					// EXTRA_TEXT as a text message, and every other type is treated as an image in
					// EXTRA_STREAM.
					String type = ShareToFriend.this.getIntent().getType();
					UserInfo user = App.getInstance().getUserInfo();
					EMMessage msg = null;
					// text分享
					if (type.contains("text")) {
						msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
						// 设置消息body
						TextMessageBody txtBody = new TextMessageBody(ShareToFriend.this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
						msg.addBody(txtBody);
					} else {
						// 获取图片文件uri
						Uri uri = (Uri) ShareToFriend.this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						if (uri == null) {
							Toast.makeText(arg0.getContext(), "未获取到数据！", Toast.LENGTH_LONG).show();
							// Returns before the finish call below, so after this toast the
							// activity stays open.
							return;
						}
						// 将图片转换成文件路径
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = ShareToFriend.this.getContentResolver().query(uri, proj, null, null, null);
						Logger.e(actualimagecursor + "  share get path = " + uri);
						if (actualimagecursor != null) {
							String img_path = null;
							if (actualimagecursor.moveToFirst()) {
								int dataIndex = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
								if (dataIndex >= 0) {
									img_path = actualimagecursor.getString(dataIndex);
								}
							}

							Logger.e("share path = " + img_path);
							actualimagecursor.close();
							File imgFile = img_path == null ? null : new File(img_path);
							// A missing path, or a file that resolves into the app's own data
							// directory, leaves msg null, so nothing is sent, no toast appears and
							// the activity just finishes.
							if (imgFile != null && !isInAppDataDir(imgFile)) {
								// 图片消息，按会话类型创建
								msg = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
								// 填充消息
								ImageMessageBody imgBody = new ImageMessageBody(imgFile);
								msg.addBody(imgBody);
							}
						} else {
							File file = new File(uri.toString().replace("file://", ""));
							if (file.exists() && !isInAppDataDir(file)) {
								// 图片消息，按会话类型创建
								msg = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
								// 填充消息
								ImageMessageBody imgBody = new ImageMessageBody(file);
								msg.addBody(imgBody);
							}
						}
					}
					if (msg != null) {
						if (user != null) {
							// 设置扩展属性
							msg.setAttribute("chat_name", user.getUserName());
						}
						// username为消息接收方
						msg.setReceipt(chatMsgs.get(arg2).getUserName());
						boolean fail = false;
						// 发送消息
						try {
							// Only an EaseMobException counts as failure; if sendMessage returns
							// without throwing, the success toast is shown.
							EMChatManager.getInstance().sendMessage(msg);
						} catch (EaseMobException e) {
							e.printStackTrace();
							fail = true;
						}
						if (fail) {
							Toast.makeText(getApplicationContext(), "分享失败！", Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(getApplicationContext(), "分享成功！", Toast.LENGTH_LONG).show();
						}
					}
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Tests whether the file lies inside this app's private data directory by comparing canonical
	 * paths, which resolve symbolic links and .. segments first. The separator suffix stops
	 * sibling names from matching: with a data dir of /d/app, /d/app/x matches but /d/app2/x does
	 * not. If either path cannot be resolved the method returns true, so the caller does not send
	 * the file.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Keeps only conversations that have at least one message, so the sort and each row have
	 * messages to read.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		// 过滤掉messages size为0的conversation，复制到另外一个list中再排序
		List<EMConversation> conversationList = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0) {
				conversationList.add(conversation);
			}
		}
		// 排序
		sortConversationByLastChatTime(conversationList);
		return conversationList;
	}

	/**
	 * 根据最后一条消息的时间排序（最新的在前）
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		// Sorts in descending order of last message time. With times 5 and 9, con2 at 9 is later,
		// compare returns 1, and the conversation at 9 comes first. Equal times return 0, and
		// Collections.sort is stable, so those keep their order from the hashtable iteration.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	/**
	 * Draws one row per chatMsgs entry: the peer's name and avatar, an unread badge, and the time
	 * and digest of the last message. getItem and getItemId return null and 0; clicks rely on the
	 * position alone.
	 */
	class MessageAdapter extends BaseAdapter {
		/**
		 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
		 */
		private static final int DAY_MILL = 1000 * 60 * 60 * 24;

		@Override
		public int getCount() {
			return chatMsgs.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_message_item, null);
			}

			TextView nameView = (TextView) convertView.findViewById(R.id.jishi_item_name);
			EMConversation conversation = chatMsgs.get(position);
			String guid = conversation.getUserName();

			List<EMMessage> chats = conversation.getAllMessages();
			if ((chats == null) || (chats.size() == 0)) {
				return convertView;
			}

			TextView notReadIcon = (TextView) convertView.findViewById(R.id.message_not_read_number);
			Integer notRead = conversation.getUnreadMsgCount();
			if (notRead == null)
				notRead = 0;
			if (notRead > 0) {
				if (notReadIcon.getVisibility() != View.VISIBLE)
					notReadIcon.setVisibility(View.VISIBLE);
				notReadIcon.setText(String.valueOf(notRead));
			} else {
				if (notReadIcon.getVisibility() != View.INVISIBLE) {
					notReadIcon.setVisibility(View.INVISIBLE);
				}
			}

			ConversationInfo conversationInfo = conversationInfos.get(guid);
			ImageView headImg = (ImageView) convertView.findViewById(R.id.jishi_head);
			String name;
			// The guid admin gets a fixed name and icon. A guid with a stored name uses the cached
			// head image file named after the guid if that file exists, the award icon if the guid
			// is award, and otherwise the placeholder. A guid with no stored name shows 无 and the
			// placeholder.
			if ("admin".equals(guid)) {
				name = "系统消息";
				headImg.setImageResource(R.drawable.admin);
			} else if (conversationInfo != null) {
				name = conversationInfo.getUserName();
				File image = new File(Common.getCacheDir(parent.getContext(), "head"), guid);
				if (image.exists()) {
					InputStream in = null;
					try {
						in = new FileInputStream(image);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					headImg.setImageBitmap(BitmapFactory.decodeStream(in));
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if ("award".equals(guid)) {
					headImg.setImageResource(R.drawable.award);
				} else {
					headImg.setImageResource(R.drawable.temp_head_rect);
				}
			} else {
				name = "无";
				headImg.setImageResource(R.drawable.temp_head_rect);
			}
			TextView state = (TextView) convertView.findViewById(R.id.jishi_state);
			nameView.setText(name);
			TextView distance = (TextView) convertView.findViewById(R.id.jishi_distance);
			int endIndex = chats.size() - 1;
			if (endIndex >= 0) {
				// A message more than a day old shows its month and day, and a newer one shows
				// kk:mm on a 1–24 hour clock. A message sent 30 hours ago therefore shows its
				// date; one sent 2 hours ago shows its clock time.
				if (System.currentTimeMillis() - chats.get(endIndex).getMsgTime() > DAY_MILL) {
					distance.setText(DateFormat.format("MM月dd", chats.get(endIndex).getMsgTime()));
				} else {
					distance.setText(DateFormat.format("kk:mm", chats.get(endIndex).getMsgTime()));
				}
				state.setText(SmileUtils.getSmiledText(parent.getContext(), NearServiceActivity.getMessageDigest(chats.get(endIndex), parent.getContext())),
						TextView.BufferType.SPANNABLE);
			} else {
				distance.setText(null);
				state.setText(null);
			}
			return convertView;
		}

	}
}
