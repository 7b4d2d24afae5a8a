package com.easemob;

/**
 * Stand-in for the IM SDK's connection listener: told on the main looper when the chat session
 * comes up and when it drops (error -1014: the account signed in on another device).
 */
public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
