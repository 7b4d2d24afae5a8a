package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's share request. */
public class SendMessageToWX {
	public static class Req {
		/** scene: a chat with a friend. */
		public static final int WXSceneSession = 0;
		/** scene: the friends' timeline. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
