/*
 * Holds one gift's id, kind, name, image and price in points, plus its prize multiple and sound
 * name, which are set afterwards.
 */
package com.ralvatix.data;

/**
 * 礼物：虚拟礼物(gift_v_*)和实物礼品(gift_*)都用它
 */
public class Gift {

	private int id;
	private int kindId;
	private String giftName;
	// 礼物图片地址
	private String giftPath;
	// 所需的v分
	private int money;
	// 中奖倍数(prize_times)
	private int rate;
	// 礼物音效名(audio_file)
	private String audioName;

	/**
	 * Leaves rate at 0 and audioName null until their setters are called.
	 */
	public Gift(int id, int kindId, String giftName, String giftPath, int money) {
		this.id = id;
		this.kindId = kindId;
		this.giftName = giftName;
		this.giftPath = giftPath;
		this.money = money;
	}

	public int getId() {
		return id;
	}

	public String getGiftName() {
		return giftName;
	}

	public String getGiftPath() {
		return giftPath;
	}

	public int getMoney() {
		return money;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}
}
