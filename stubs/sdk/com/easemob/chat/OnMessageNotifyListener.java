package com.easemob.chat;

/**
 * Stand-in for the IM SDK's notification texts: asked on the main looper for each new message
 * that no screen took (see {@link EMChatManager}), before the status-bar notice is posted.
 * A null or 0 answer keeps the default.
 */
public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);
}
