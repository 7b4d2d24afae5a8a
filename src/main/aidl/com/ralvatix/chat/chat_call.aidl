package com.ralvatix.chat;

// 聊天服务回调聊天界面
interface chat_call {
	// 来了一条消息
	void comeAMessage(String from, String fromName, String body, int type);
	// 订单状态变了
	void updateOrderState(String from);
	// 对方结束了聊天
	void finishChat();
	// 收到礼物，播放礼物动画
	void getGiftAnimation(String from, String gift);
	// 清空与 from 的聊天记录
	void clearChatMsgs(String from);
	// 顶部显示对方的预约
	void updateChatTop(String from, String userName);
	// 上钟计时(秒)
	void updateTimeRecord(int seconds);
}
