package com.easemob.chat;

import android.content.Intent;

/** Stand-in for the IM SDK's notification click: gives the Intent the status-bar notice opens. */
public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
