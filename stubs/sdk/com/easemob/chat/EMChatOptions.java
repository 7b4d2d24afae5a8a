package com.easemob.chat;

/**
 * Stand-in for the IM SDK's options: how a new message that no screen took is told (status-bar
 * notice on or off, sound, vibration) and the app's listeners for the notice's texts and click.
 * Speaker and invitation settings are kept only.
 */
public class EMChatOptions {
	boolean acceptInvitationAlways = true;
	boolean useSpeaker = true;
	boolean noticeBySound = true;
	boolean noticedByVibrate = true;
	boolean showNotification = true;
	OnMessageNotifyListener notifyListener;
	OnNotificationClickListener clickListener;

	public void setAcceptInvitationAlways(boolean value) {
		acceptInvitationAlways = value;
	}

	public void setUseSpeaker(boolean value) {
		useSpeaker = value;
	}

	public void setNoticeBySound(boolean value) {
		noticeBySound = value;
	}

	public void setNoticedByVibrate(boolean value) {
		noticedByVibrate = value;
	}

	/** Whether a status-bar notice is posted (the notify listener is asked either way). */
	public void setShowNotificationInBackgroud(boolean value) {
		showNotification = value;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		clickListener = listener;
	}
}
