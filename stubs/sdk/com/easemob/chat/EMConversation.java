package com.easemob.chat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the IM SDK's conversation with one peer: its messages in arrival order (the list
 * itself, as callers edit it), kept on the device through {@link EMChatDB}, with the count of
 * received messages not yet read.
 */
public class EMConversation {
	private final String userName;
	final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public EMMessage getMessage(int position) {
		return messages.get(position);
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.msgId.equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** Adds the message and keeps it on the device. */
	public void addMessage(EMMessage message) {
		messages.add(message);
		EMChatDB.getInstance().saveMessage(userName, message);
	}

	public void removeMessage(String msgId) {
		for (Iterator<EMMessage> it = messages.iterator(); it.hasNext();) {
			if (it.next().msgId.equals(msgId)) {
				it.remove();
			}
		}
		EMChatDB.getInstance().deleteMessage(msgId);
	}

	public int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.unread) {
				count++;
			}
		}
		return count;
	}

	public void resetUnsetMsgCount() {
		for (EMMessage message : messages) {
			message.unread = false;
		}
		EMChatDB.getInstance().markRead(userName);
	}
}
