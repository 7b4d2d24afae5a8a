package com.ralvatix.chat;

import com.ralvatix.chat.chat_call;
import com.ralvatix.data.OrderInfo;

// 聊天界面调用聊天服务
interface chat_srv {
	boolean sendMessage(String chatTo, String body, int type);
	void setUserInfo(int userType, int memberID, String userName, String desc);
	void registerCB(chat_call cb);
	void unregisterCB(chat_call cb);
	void addBill(String guid, in OrderInfo order);
	void removeBill(String guid);
	OrderInfo getBill(String guid);
	void clearBill();
	String getBillGuid();
	Map getNotReadMessage();
	boolean getBind();
	boolean sendMessageCommand(String chatTo, String body, in String[] params);
	void startTimeRecord();
	void stopTimeRecord();
	boolean isTimeRecordRunning();
}
