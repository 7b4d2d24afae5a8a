/*
 * Shows the messages of one chat conversation, picked by the "userId" extra, in a list, and gives
 * each row an action that depends on the conversation id and on the message's "chat_kind" or
 * "chat_tag" attributes. The adapter reads the shared EMConversation directly, so every removal
 * from it is followed by a notifyDataSetChanged on the adapter wrapped inside the list's header
 * adapter. A row click maps the row to a message index and then opens a referrer-number dialog,
 * runs an update check, confirms a coupon, opens a web page or opens another chat. Network work
 * runs in AsyncTasks, whose results come back on the UI thread through onProgressUpdate and
 * onPostExecute. A new-message receiver that is registered in onCreate and unregistered in
 * onDestroy refreshes the list when the sender is this conversation.
 */
package com.ralvatix.custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.BackActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.DialogUtil;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.view.LoadListView;
import com.ralvatix.web.WebHelpActivity;
import com.easemob.chat.EMChatDB;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.czy.download.Download;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMsgActivity extends BackActivity {

	/**
	 * The click handler and the removal code cast this list's adapter to HeaderViewListAdapter, so
	 * the list puts one header row ahead of the message rows.
	 */
	private LoadListView listView;
	private BroadcastReceiver receiver;
	private Adapter mAdapter;
	/**
	 * Conversation id from the "userId" extra. It is compared with "admin", "shop", "award" and
	 * "server" to choose each row's button and click action, and equals is called on it, so it
	 * must not be null.
	 */
	private String guid;
	/**
	 * Shared by the adapter, the click handler, the background tasks and the receiver. The adapter
	 * reads counts and messages from it live and keeps no copy.
	 */
	private EMConversation conversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.system_message);
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.system_message_title);
		title.setText(getIntent().getStringExtra("name"));

		listView = (LoadListView) findViewById(R.id.system_message_list);
		guid = getIntent().getStringExtra("userId");
		conversation = EMChatManager.getInstance().getConversation(guid);

		mAdapter = new Adapter();
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				// the list has a header row in front of the messages
				final int index = position - 1;
				// Index -1 is the header row and is ignored. For example, tapping list row 3
				// selects message 2.
				if (index >= 0) {
					final EMMessage message = conversation.getMessage(index);
					if (message != null) {
						// getStringAttribute throws when the attribute is missing. The kind then
						// stays null and none of the branches below runs.
						if (guid.equals("admin")) {
							String kind = null;
							try {
								kind = message.getStringAttribute("chat_kind");
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
							if ("linkcode".equals(kind)) {
								String linkMan = App.getInstance()
										.getUserInfo().getLinkMan();
								// With no referrer stored, the dialog asks for one. If a referrer
								// already exists, the prompt no longer applies, so the message is
								// dropped and the user is told.
								if (linkMan == null || linkMan.length() <= 0) {
									showLinkManDialog(index);
								} else {
									// The adapter's count comes from the conversation, so the list
									// must be notified after the removal or it would show a row
									// that no longer exists.
									conversation
											.removeMessage(message.getMsgId());
									((BaseAdapter) ((HeaderViewListAdapter) parent
											.getAdapter()).getWrappedAdapter())
											.notifyDataSetChanged();
									MyToast.showToast(getBaseContext(),
											"你填写过推荐人!", Toast.LENGTH_LONG);
								}
							} else if ("update".equals(kind)) {
								// check for a newer app version
								getUpdate(SystemMsgActivity.this);
							} else if ("usecoupon".equals(kind)) {
								// 用户使用给的优惠券
								DialogUtil
										.showSureCancelDialog(
												SystemMsgActivity.this,
												"你是否要现在使用此优惠券?",
												"使用",
												"不使用",
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														// The cast relies on DialogUtil storing the dialog
														// as the tag of the clicked button. Both buttons
														// close the dialog, but only dialog_sure sends the
														// request.
														Dialog dialog = (Dialog) v
																.getTag();
														dialog.dismiss();
														if (v.getId() == R.id.dialog_sure) {
															String code = null;
															try {
																code = message
																		.getStringAttribute("chat_tag");
															} catch (EaseMobException e) {
																e.printStackTrace();
															}
															Logger.d("code ..."
																	+ code);
															// The coupon code comes from the message's
															// "chat_tag" attribute. It is queued with the app's
															// request poll, and it is null if the attribute was
															// missing.
															App.getInstance()
																	.addNetPoll(
																			"http://api.service.example/coupon.aspx",
																			new String[] { "action",
																			"usecoupon",
																			"pass",
																			code });
														}
													}
												});

							} else if ("href".equals(kind)) {
								// For "href" messages, "chat_tag" holds the address that the help
								// web view opens. Nothing opens when the attribute is missing.
								String tag = null;
								try {
									tag = message.getStringAttribute("chat_tag");
								} catch (EaseMobException e) {
									e.printStackTrace();
								}
								if (tag != null) {
									Intent intent = new Intent(parent
											.getContext(),
											WebHelpActivity.class);
									intent.putExtra("url", tag);
									parent.getContext().startActivity(intent);
								}
							}
						} else if (guid.equals("shop")) {
							MessageBody body = message.getBody();
							Logger.d("body?" + body);
							if (body instanceof TextMessageBody) {
								((TextMessageBody) body).getMessage();
							}
						} else if (guid.equals("award") || guid.equals("server")) {
							// For award and server messages, "chat_tag" holds the id of another
							// chat. It is passed under the same "userId" extra that this activity
							// reads for its own conversation.
							String tag = null;
							try {
								tag = message.getStringAttribute("chat_tag");
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
							if (tag != null) {
								Intent intent = new Intent();
								intent.setClass(parent.getContext(),
										MyChatCopy.class);
								intent.putExtra("userId", tag);
								parent.getContext().startActivity(intent);
							}
						}
					}
				}
			}
		});

		// The count includes the header row, so count - 1 is the last message. Scrolling there
		// shows the newest message first.
		int count = listView.getCount();
		if (count > 0)
			listView.setSelection(count - 1);

		// The whole conversation is on screen, so its unread count is cleared on entry.
		conversation.resetUnsetMsgCount();

		receiver = new NewMessageBroadcastReceiver();
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// The new-message action is an ordered broadcast. Priority 5 makes this receiver run ahead
		// of lower-priority receivers, so it can abort the broadcast for messages it shows.
		intentFilter.setPriority(5);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * Row i shows conversation message i. The header row is handled by the list, not here.
	 */
	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conversation.getMsgCount();
		}

		@Override
		public Object getItem(int position) {
			return conversation.getMessage(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Code for a referrer-prompt row. Update rows use 2 and coupon rows use 3 as plain
		 * numbers.
		 */
		private static final int LINK = 1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			EMMessage message = conversation.getMessage(position);
			// Reused views keep the button state of their earlier message, so every branch below
			// sets both the button's visibility and its text.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.system_msg_item,
						null);
			} else {
				view = convertView;
			}
			// 显示对话消息
			TextView content = (TextView) view
					.findViewById(R.id.sys_msg_content);
			TextView chatButton = (TextView) view
					.findViewById(R.id.sys_msg_button);

			// The chat button appears only when "chat_tag" is present. This matches the click
			// handler, which starts a chat only in that case.
			if (guid.equals("award") || guid.equals("server")) {

				String tag = null;
				try {
					tag = message.getStringAttribute("chat_tag");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}

				setContentView(content, message);

				if (tag != null) {
					chatButton.setText("点击立即聊天");
					if (chatButton.getVisibility() != View.VISIBLE) {
						chatButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (chatButton.getVisibility() != View.GONE) {
						chatButton.setVisibility(View.GONE);
					}
					chatButton.setText(null);
				}

			} else if (guid.equals("shop")) {

				setContentView(content, message);

				chatButton.setText("查看订单详情");
				if (chatButton.getVisibility() != View.VISIBLE) {
					chatButton.setVisibility(View.VISIBLE);
				}
			} else {
				// Stays 0, which hides the button, for non-admin conversations and for unknown
				// kinds. A linkcode row shows its button only while no referrer is stored, which
				// mirrors the click handler.
				int isLinkMsg = 0;
				if (guid.equals("admin")) {
					String kind = null;
					try {
						kind = message.getStringAttribute("chat_kind");
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					Logger.d("system msg chat_kind = " + kind);
					if ("linkcode".equals(kind)) {
						String linkMan = App.getInstance().getUserInfo()
								.getLinkMan();
						if (linkMan == null || linkMan.length() == 0) {
							isLinkMsg = LINK;
						}
					} else if ("update".equals(kind)) {
						isLinkMsg = 2;
					} else if ("usecoupon".equals(kind)) {
						isLinkMsg = 3;
					}
				}
				if (isLinkMsg == LINK) {
					// 显示推荐人按钮
					if (chatButton.getVisibility() != View.VISIBLE) {
						chatButton.setVisibility(View.VISIBLE);
					}
					chatButton.setText("点击输入足瘾号");
				} else if (isLinkMsg == 2) {
					if (chatButton.getVisibility() != View.VISIBLE) {
						chatButton.setVisibility(View.VISIBLE);
					}
					chatButton.setText("点击获取更新");
				} else if (isLinkMsg == 3) {
					if (chatButton.getVisibility() != View.VISIBLE) {
						chatButton.setVisibility(View.VISIBLE);
					}
					chatButton.setText("使用优惠券");
				} else {
					if (chatButton.getVisibility() != View.GONE) {
						chatButton.setVisibility(View.GONE);
					}
					chatButton.setText(null);
				}

				setContentView(content, message);
			}
			// 显示时间
			TextView timeStamp = (TextView) view
					.findViewById(R.id.sys_time_stamp);

			// "kk" is the hour from 1 to 24. A message sent at 14:05:09 on the 7th of March shows
			// as "03月07 14:05:09".
			timeStamp.setText(DateFormat.format("MM月dd kk:mm:ss",
					message.getMsgTime()));

			// configLinkMessage reads this Integer back to know which message to remove.
			view.setTag(Integer.valueOf(position));
			return view;
		}
	}

	/**
	 * Takes the conversation message index to remove once the referrer is accepted. It returns
	 * without showing anything when Common.checkVirtural() is true.
	 */
	private void showLinkManDialog(final int position) {
		if (Common.checkVirtural())
			return;
		final Dialog dialogName = new Dialog(this, R.style.Dialog);
		dialogName.setContentView(R.layout.dialog_input_name);
		dialogName.show();
		dialogName.findViewById(R.id.dialog_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dialogName.dismiss();
					}
				});
		((TextView) dialogName.findViewById(R.id.dialog_input_title)).setText("如果有推荐人，请输入足瘾号");

		final TextView inputView = (TextView) dialogName
				.findViewById(R.id.dialog_input_name);
		inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputView.setHint("足瘾号");
		dialogName.findViewById(R.id.dialog_sure).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(inputView.getWindowToken(),
								0);
						dialogName.dismiss();
						String linkGuid = inputView.getText().toString()
								.trim();
						// Non-numeric or too-large input, such as "12a" or "99999999999", leaves
						// link at 0. Only positive numbers are sent.
						int link = 0;
						try {
							link = Integer.valueOf(linkGuid);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (link > 0) {
							new AsyncTask<Integer, Object, Boolean>() {
								String msg;

								@Override
								protected Boolean doInBackground(
										Integer... params) {
									// Runs on a worker thread. On success it stores the returned
									// member_name as the user's referrer and publishes the index,
									// because the list may only be changed on the UI thread.
									String linkString = Common
											.getNetString(App.getInstance(),
													"http://api.service.example/system.aspx",
													"action", "setlink",
													"invitecode",
													String.valueOf(params[0]));
									// An unparseable reply or a missing field ends in false with
									// msg still null, so the generic error text is shown.
									try {
										JSONObject json = new JSONObject(
												linkString);
										if (json.getBoolean("success")) {
											String memberName = json
													.getString("member_name");
											App.getInstance().getUserInfo()
													.setLinkMan(memberName);
											publishProgress(position);
											return true;
										} else {
											msg = json.getString("msg");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return false;
								}

								@Override
								protected void onProgressUpdate(
										Object... values) {
									// The message is removed from the in-memory list and deleted
									// from the chat database in two separate calls. The index is
									// the one captured when the row was clicked.
									int position = (Integer) values[0];
									EMMessage emm = conversation
											.getAllMessages().remove(position);
									if (emm != null) {
										EMChatDB.getInstance().deleteMessage(
												emm.getMsgId());
										((BaseAdapter) ((HeaderViewListAdapter) listView
												.getAdapter())
												.getWrappedAdapter())
												.notifyDataSetChanged();
									}
								}

								// Shows the server's "msg" when it sent one, otherwise a fixed
								// error text. On success it shows a confirmation and clears the
								// input.
								protected void onPostExecute(Boolean result) {
									if (!result) {
										String message = msg;
										if (message == null) {
											message = "你输入的足瘾号不正确";
										}
										Toast.makeText(getApplicationContext(),
												message, Toast.LENGTH_LONG)
												.show();
									} else {
										Toast.makeText(getApplicationContext(),
												"输入成功", Toast.LENGTH_LONG)
												.show();
										inputView.setText(null);
									}
								};
							}.execute(Integer.valueOf(link));
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * Assumes a text body, because the cast fails for other body types. Text that starts with
	 * "<html>" is rendered as HTML and any other text is shown as is.
	 */
	private void setContentView(TextView content, EMMessage message) {
		String msg = ((TextMessageBody) message.getBody()).getMessage();
		if (msg.startsWith("<html>")) {
			content.setText(Html.fromHtml(msg, new Html.ImageGetter() {

				@Override
				public Drawable getDrawable(String source) {
					Drawable drawable = null;
					// Only sources starting with "http", in any letter case, are loaded. Other
					// sources get a null drawable.
					if (source != null && source.toLowerCase().startsWith("http")) {
						// The cache file is named after the last path segment, so ".../img/a.png"
						// is cached as "a.png". Two URLs that end in the same name share one file.
						String name = source.substring(source
								.lastIndexOf("/") + 1);
						final File cache = new File(Common.getAppCache(getBaseContext(),
								"cache"), name);
						// An image found in the cache is decoded at once. Its bounds are set to
						// its intrinsic size, because a drawable with empty bounds draws nothing.
						if (cache.exists()) {
							drawable = Drawable.createFromPath(cache.getAbsolutePath());
						} else {
							final String src = source;
							// When the image is not cached, null is returned for now and the image
							// is downloaded and saved as a PNG in the background. A successful
							// save rebinds the rows, so this getter runs again and finds the file.
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									try {
										URL url = new URL(src);
										Drawable d = Drawable.createFromStream(url.openStream(),
												"");
										// The cast needs the stream to decode to a BitmapDrawable.
										// Any failure, including an I/O error, is caught and
										// reported as false, so the rows are not rebound.
										Bitmap bmp = ((BitmapDrawable) d).getBitmap();
										if (bmp != null) {
											OutputStream os = new FileOutputStream(cache);
											bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
											os.close();
											return true;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return false;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									if (result)
										mAdapter.notifyDataSetChanged();
								}
							}.execute();
							return null;
						}
						if (drawable != null)
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
					}
					return drawable;
				}
			}, null));
		} else {
			content.setText(msg);
		}
	}

	/**
	 * Uses a fixed address and delegates to the two-argument version.
	 */
	public void getUpdate(final Context context) {
		getUpdate(context, "http://oss.aliyuncs.com/appbucket/chat_temp.txt");
	}

	/**
	 * The background step encodes its outcome in the result. A url means a forced update. null
	 * means the optional-update dialog was already raised through publishProgress. An empty string
	 * covers no newer version, an empty reply, a parse error or a server failure.
	 */
	private void getUpdate(final Context context, final String url) {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// If the package lookup fails, version stays 0, so any positive server version
				// counts as newer.
				int version = 0;
				try {
					version = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				String jsonString = Common.getNetString(App.getInstance(),
						"https://api.service.example/member.aspx", "action", "getupver");
				if (jsonString.length() > 0) {
					Logger.d(version + " update string = " + jsonString + "   ="
							+ version);
					try {
						com.alibaba.fastjson.JSONObject jo = com.alibaba.fastjson.JSONObject.parseObject(jsonString);
						if (jo.getBooleanValue("success")) {
							jo = jo.getJSONObject("item");

							// For example, with installed version 12, a server version of 13 leads
							// to an update, while 12 falls through to the empty result and the
							// up-to-date toast.
							if (jo != null && jo.getIntValue("version") > version) {
								System.out.println("json version = "
										+ jo.getIntValue("version"));
								if (jo.getBoolean("must")) {
									return jo.getString("url");
								}
								publishProgress(jo.getString("content"),
										jo.getString("url"));
								return null;
							}
						} else {
							String msg = jo.getString("msg");
							// Toasts need the UI thread, and this code runs on the AsyncTask
							// worker.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											msg, Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (com.alibaba.fastjson.JSONException e) {
						e.printStackTrace();
					}
				}

				return "";
			}

			// values[0] is the change text and values[1] is the download url. Cancel only closes
			// this dialog and the app stays usable, unlike the forced dialog in onPostExecute.
			protected void onProgressUpdate(String... values) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final String url = values[1];
				System.out.println("show update dialog ...." + url);
				builder.setTitle("应用需要更新").setMessage(values[0])
						.setNegativeButton("取消", null).setCancelable(false)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int which) {
								Download.getInstance(SystemMsgActivity.this).download(url, R.drawable.icon, "过足瘾");
							}
						});
				builder.create().show();
			}

			// null means the optional dialog is already showing, so nothing more happens. An empty
			// string shows the up-to-date toast, and anything else is the url of a forced update.
			protected void onPostExecute(final String result) {
				if (result != null) {
					if (result.length() == 0) {
						Toast.makeText(getApplicationContext(),
								"你走在时代前列！已经是最新版app啦！", Toast.LENGTH_LONG)
								.show();
					} else {
						// 如果有新版本，无论如何都要加载
						final Dialog dialog = new Dialog(context, R.style.Dialog);
						dialog.setContentView(R.layout.dialog_sure_cancel);
						// The dialog cannot be dismissed, so the only ways out are quitting the
						// process or starting the download.
						dialog.setCancelable(false);
						dialog.show();
						final TextView message = (TextView) dialog
								.findViewById(R.id.dialog_message);
						message.setText("应用需要更新才能使用");
						TextView cancel = (TextView) dialog
								.findViewById(R.id.dialog_cancel);
						cancel.setText("退出");
						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								System.exit(0);
							}
						});
						TextView sure = (TextView) dialog.findViewById(R.id.dialog_sure);
						sure.setText("更新");
						sure.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The update button is hidden so it cannot start a second
								// download, and the message text shows progress instead.
								v.setVisibility(View.INVISIBLE);
								message.setText("正在下载，请稍候...");

								Download.getInstance(SystemMsgActivity.this).download(
										result, R.drawable.icon, "过足瘾");
							}
						});
					}
				}
			};
		}.execute();
	}

	/**
	 * Looks up the broadcast message by its "msgid" extra and reacts only when the sender equals
	 * this activity's conversation id. Messages from other senders pass on to lower-priority
	 * receivers.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("chat_NewMessageBroadcastReceiver:", "onReceive");

			String msgId = intent.getStringExtra("msgid");

			EMMessage emm = EMChatManager.getInstance().getMessage(msgId);

			Logger.d("msg id = " + emm.getFrom() + "  " + guid);
			String usr = emm.getFrom();

			if (usr.equals(guid)) {
				mAdapter.notifyDataSetChanged();
				// Scrolls to the newest message after the refresh.
				listView.setSelection(conversation.getMsgCount() - 1);
				// handled here, lower-priority receivers don't get it
				this.abortBroadcast();
			}
		}
	}

	/**
	 * Wires the link_sure button of a row view whose parent also holds a sys_link_number input. It
	 * sends the same setlink request as showLinkManDialog, but it takes the index to remove from
	 * the row tag set in getView.
	 */
	private void configLinkMessage(final View view) {
		view.findViewById(R.id.link_sure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView inputView = (TextView) ((View) v.getParent())
								.findViewById(R.id.sys_link_number);
						String linkGuid = inputView.getText().toString()
								.trim();
						int link = 0;
						try {
							link = Integer.valueOf(linkGuid);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (link > 0) {
							new AsyncTask<Integer, Object, Boolean>() {
								String msg;

								@Override
								protected Boolean doInBackground(
										Integer... params) {
									String linkString = Common
											.getNetString(App.getInstance(),
													"http://api.service.example/system.aspx",
													"action", "setlink",
													"invitecode",
													String.valueOf(params[0]));
									try {
										JSONObject json = new JSONObject(
												linkString);
										if (json.getBoolean("success")) {
											String memberName = json
													.getString("member_name");
											App.getInstance().getUserInfo()
													.setLinkMan(memberName);
											// This is the Integer position stored on the row by
											// getView. onProgressUpdate unboxes it as the message
											// index.
											publishProgress(view.getTag());
											return true;
										} else {
											msg = json.getString("msg");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return false;
								}

								@Override
								protected void onProgressUpdate(
										Object... values) {
									// The message is removed from memory and from the database,
									// and the list is then refreshed through the wrapped adapter,
									// as in showLinkManDialog.
									int position = (Integer) values[0];
									EMMessage emm = conversation
											.getAllMessages().remove(position);
									if (emm != null) {
										EMChatDB.getInstance().deleteMessage(
												emm.getMsgId());
										((BaseAdapter) ((HeaderViewListAdapter) listView
												.getAdapter())
												.getWrappedAdapter())
												.notifyDataSetChanged();
									}
								}

								protected void onPostExecute(Boolean result) {
									if (!result) {
										String message = msg;
										if (message == null) {
											message = "你输入的足瘾号不正确";
										}
										Toast.makeText(getApplicationContext(),
												message, Toast.LENGTH_LONG)
												.show();
									} else {
										Toast.makeText(getApplicationContext(),
												"输入成功", Toast.LENGTH_LONG)
												.show();
										inputView.setText(null);
									}
								};
							}.execute(Integer.valueOf(link));
						}
					}
				});
	}
}
