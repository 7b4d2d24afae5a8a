/*
 * Groups one conversation's messages with the count of unread messages for that chat.
 */
package com.ralvatix.data;

import java.util.List;

/**
 * 与单个的名字标志对应的整个聊天记录信息
 * 包括姓名，未读消息数目,还有消息的列表
 *
 */
public class ChatMessage {
	// 接收方guid
	private String chatToName;
	// 未读消息
	private int notReadMessage;
	//消息记录
	private List<ChatInfo> chatInfos;

	/**
	 * Keeps the given list itself, so later changes to that list show up through getChatInfos.
	 */
	public ChatMessage(String ctn, int nm , List<ChatInfo> mList) {
		this.chatToName = ctn;
		this.notReadMessage = nm;
		this.chatInfos = mList;
	}

	public String getChatToName() {
		return chatToName;
	}

	public int getNotReadMessage() {
		return notReadMessage;
	}

	public List<ChatInfo> getChatInfos() {
		return chatInfos;
	}

	public void setChatToName(String chatToName) {
		this.chatToName = chatToName;
	}

	public void setNotReadMessage(int notReadMessage) {
		this.notReadMessage = notReadMessage;
	}

	public void setChatInfos(List<ChatInfo> chatInfos) {
		this.chatInfos = chatInfos;
	}

	/**
	 * Adds one to the unread count with no upper bound; setNotReadMessage(0) resets it.
	 */
	public void notReadMessageAdd() {
		this.notReadMessage += 1;
	}


}
