/*
 * Shows a non-cancelable prompt for an incoming booking request and sends the user's decline or
 * accept reply as a chat text message. The constructor hands the booking to App and builds the
 * dialog only when addComeBook returns 1. Either button removes that booking, opens a new dialog
 * for the next one App returns, and dismisses this one. The reply is built on a worker thread that
 * waits for the chat connection. It is then sent through the open chat screen if there is one,
 * otherwise directly through EMChatManager, with a toast if that direct send fails.
 */
package com.ralvatix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.ComeBookInfo;
import com.ralvatix.data.OrderInfo;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.hx.chat.SmileUtils;
import com.ralvatix.receiver.BootReceiver;
import com.ralvatix.util.ToastUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.io.File;

public class YuyueDialog {

	/**
	 * Stays null when the constructor returns early, which is why dismiss checks for null.
	 */
	private Dialog dialog;

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public YuyueDialog(Context context, final ComeBookInfo comeBook) {
		// Any result other than 1 returns before a dialog is created, so no prompt is shown for
		// this booking.
		if (App.getInstance().addComeBook(comeBook)!=1) {
			return;
		}
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_cancel);
		dialog.show();
		// With cancel disabled, the dialog closes only through one of the two buttons, each of
		// which removes the booking.
		dialog.setCancelable(false);
		TextView message = (TextView) dialog
				.findViewById(R.id.dialog_message);
		message.setText(SmileUtils.getSmiledText(context,
				comeBook.getMessage()));
		TextView cancel = (TextView) dialog
				.findViewById(R.id.dialog_cancel);
		cancel.setText("暂时没空");
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录界面操作
				App.getInstance().saveUIString("15,1,");
				// Removing this booking before reading the next one chains the prompts, so
				// bookings left in App are shown one after another.
				App.getInstance().removeComeBook(comeBook);
				ComeBookInfo info = App.getInstance().getComeBook();
				if (info != null) {
					new YuyueDialog(v.getContext(), info);
				}
				dialog.dismiss();
				new Thread() {
					
					public void run() {
						int count  = 0;
						// Polls every 100 ms. At the 100th check, about 10 s in, it starts a chat
						// login once. At the 200th, about 20 s in, the thread returns and no reply
						// is sent.
						while (!EMChatManager.getInstance().isConnected()) {
							count++;
							if (count == 100) {
								BootReceiver.chatLogin();
							}else if (count == 200) {
								return;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						EMMessage message = EMMessage
								.createSendMessage(EMMessage.Type.TXT);
						message.isDelivered = true;
						message.setReceipt(comeBook.getChatUsername());
						message.setAttribute("chat_kind", "order");
						// The decline path sets chat_tag to 3, while the accept path below sets it
						// to 2.
						message.setAttribute("chat_tag", 3);
						message.setAttribute("chat_name", App
								.getInstance().getUserInfo()
								.getUserName());
						MessageBody body = new TextMessageBody(
								"谢谢你的预约，我暂时没空！[:D]");
						message.addBody(body);
						// When a chat screen is open the send goes through it, and this path shows
						// no failure toast.
						if (App.getInstance().getChatActivity() != null) {
							((MyChatCopy)(App.getInstance().getChatActivity())).sendMessage(message);
						}else{
							try {
								EMChatManager.getInstance().sendMessage(message);
							} catch (EaseMobException e) {
								e.printStackTrace();
								tellSendFailed();
							}
						}
					};
				}.start();
				
			}
		});
		
		
		// The avatar file is named after the requester's chat username inside the "head" cache
		// directory. It is drawn left of the message text only if the file exists and decodes to a
		// bitmap.
		File headFile = new File(Common.getCacheDir(context, "head"),comeBook.getChatUsername());
		if(headFile.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(headFile.getPath());
			if (bitmap!=null) {
				Drawable dw = new BitmapDrawable(context.getResources(), bitmap);
				message.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
			}
		}
		
		TextView sure = (TextView) dialog
				.findViewById(R.id.dialog_sure);
		sure.setText("接收预约");
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录界面操作
				App.getInstance().saveUIString("15,2,");
				App.getInstance().removeComeBook(comeBook);
				ComeBookInfo book = App.getInstance().getComeBook();
				if (book != null) {
					new YuyueDialog(v.getContext(), book);
				}
				dialog.dismiss();
				
				// Accepting stores a new order under the requester's chat username and, if a chat
				// screen is open, refreshes its top area before the reply is sent.
				OrderInfo order = new OrderInfo(null, 2);
				App.getInstance().addBill(comeBook.getChatUsername(), order);
				MyChatCopy myChat = (MyChatCopy) App.getInstance().getChatActivity();
				if (myChat != null) {
					myChat.updateTop();
				}
				
				new Thread() {
					
					public void run() {
						int count  = 0;
						// The same wait as the decline path: a login at the 100th check, giving up
						// silently at the 200th.
						while (!EMChatManager.getInstance().isConnected()) {
							count++;
							if (count == 100) {
								BootReceiver.chatLogin();
							}else if (count == 200) {
								return;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						EMMessage message = EMMessage
								.createSendMessage(EMMessage.Type.TXT);
						message.isDelivered = true;
						message.setReceipt(comeBook.getChatUsername());
						message.setAttribute("chat_kind", "order");
						message.setAttribute("chat_tag",2);
						message.setAttribute("chat_name",App.getInstance().getUserInfo()
								.getUserName());
						MessageBody body = new TextMessageBody(
								"我接收了你的预约！[8-|]");
						message.addBody(body);
						if (App.getInstance().getChatActivity() != null) {
							((MyChatCopy)(App.getInstance().getChatActivity())).sendMessage(message);
						}else{
							try {
								EMChatManager.getInstance().sendMessage(message);
							} catch (EaseMobException e) {
								e.printStackTrace();
								tellSendFailed();
							}
						}
					};
				}.start();
				
			}
		});

	}

	/** Tells the user that the reply to a booking did not reach the other side. */
	private static void tellSendFailed() {
		// The caller runs on the worker thread, so the toast is posted to the main looper to be
		// shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(App.getInstance(), "预约回复发送失败");
			}
		});
	}

}
