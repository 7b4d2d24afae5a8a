/*
 * Pairs a received gift's id with its score, both fixed at construction.
 */
package com.ralvatix.data;

/**
 * 离线时收到的礼物(表 get_gift 的一行)
 */
public class OfflineGift {

	private int giftId;
	private int score;

	public OfflineGift(int giftId, int score) {
		this.giftId = giftId;
		this.score = score;
	}
}
