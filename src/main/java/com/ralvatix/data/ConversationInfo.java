/*
 * Tracks a conversation by user name plus the time it was last updated.
 */
package com.ralvatix.data;

public class ConversationInfo {
	private long lastUpdateTime;
	private String userName;
	private String guid;

	/**
	 * Only userName is set; lastUpdateTime starts at 0 until setLastUpdateTime is called, and guid
	 * has no accessor.
	 */
	public ConversationInfo(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return the lastUpdateTime
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime
	 *            the lastUpdateTime to set
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
