/*
 * Plays short notification sounds from res/raw. Each sound uses a new MediaPlayer that releases
 * itself when playback completes.
 */
package com.ralvatix.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.ralvatix.chat.hx.R;

/**
 * 播放提示音(res/raw)
 */
public class PlaySound {

	/** 来了新订单 */
	public void playOrderCome(Context context) {
		play(context, R.raw.notify);
	}

	/** 收到或送出礼物，各种礼物同一提示音 */
	public void playReceiverGift(Context context, int giftId) {
		play(context, R.raw.receiver);
	}

	/** 积分不够 */
	public void playScoreNotEncough(Context context) {
		play(context, R.raw.beep);
	}

	private void play(Context context, int sound) {
		MediaPlayer player = MediaPlayer.create(context, sound);
		// create returns null when the resource cannot be prepared; then no sound plays and there
		// is nothing to release.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
