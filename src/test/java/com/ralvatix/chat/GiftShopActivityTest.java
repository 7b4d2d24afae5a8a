package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.hx.chat.MyChatCopyTest;
import com.ralvatix.score.zone.ToSpendActivity;

/** Virtual gifts from the chat's gift bar and the gift shop, and a gift received. */
@RunWith(RobolectricTestRunner.class)
public class GiftShopActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * The backend's record of the customer's V points, read fresh, as opposed to the app's local
	 * copy below.
	 */
	static int backendScore() {
		return NearServiceActivity.getUserInfo(Common.getMemberString(MyChatCopyTest.CUSTOMER, null)).getVScore();
	}

	static int localScore() {
		return App.getInstance().getUserInfo().getVScore();
	}

	/**
	 * The latest dialog can be a wait dialog first. This polls for up to 5 s for a showing dialog
	 * that contains the given view.
	 */
	static Dialog waitForDialog(AppHost host, int view) {
		for (int i = 0; i < 100; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(view) != null) {
				return dialog;
			}
			host.run(50);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void giftsAreSentRewardedAndReceived() throws Exception {
		AppHost host = new AppHost();
		Peer tech = new Peer(MyChatCopyTest.TECH);
		MyChatCopy chat = MyChatCopyTest.openChat(host);
		int before = backendScore(), local = localScore();

		// the first gift of the bar (鲜花, 10 V): the backend moves the points, the chat's success dialog, the partner's message
		((ViewGroup) chat.findViewById(R.id.chat_gift_parent)).getChildAt(0).performClick();
		Dialog done = waitForDialog(host, R.id.send_gift_info);
		assertEquals("你已成功赠送礼物给‘小芳’", ((TextView) done.findViewById(R.id.send_gift_info)).getText().toString());
		done.dismiss();
		assertEquals(before - 10, backendScore());
		assertEquals(local - 10, localScore());
		// The third field is the points: 10 here, and 20 for the gift received below.
		assertEquals("鲜花;1;10", tech.next(MyChatCopyTest.CUSTOMER).getJSONObject("attrs").getString("0001gift"));

		// the gift shop from the bar's last icon shows the points left; 跑车 wins its prize on every second send
		ViewGroup bar = (ViewGroup) chat.findViewById(R.id.chat_gift_parent);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		GiftShopActivity shop = host.runUntil(GiftShopActivity.class, 5000);
		TextView leave = (TextView) shop.findViewById(R.id.gift_leave_score);
		assertEquals("剩余V分：" + localScore(), leave.getText().toString());
		ViewGroup grid = (ViewGroup) shop.findViewById(R.id.gift_list_gift_parent);
		String reward = null;
		// At most two sends, because the prize comes on every second send. The loop stops as soon
		// as a reward dialog appears.
		for (int i = 0; i < 2 && reward == null; i++) {
			((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
			shop.findViewById(R.id.gift_shop_send).performClick();
			waitForDialog(host, R.id.send_gift_info).dismiss();
			// The reward dialog appears after the success dialog is gone.
			host.run(300);
			// The reward dialog need not be the latest one, so every shown dialog is checked.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.send_gift_reward_text) != null) {
					reward = ((TextView) dialog.findViewById(R.id.send_gift_reward_text)).getText().toString();
				}
			}
		}
		assertEquals("恭喜你中得2倍奖励\n200V分", reward);

		// 钻戒 (520 V) is more than is left: the top-up screen is offered
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
		shop.findViewById(R.id.gift_shop_send).performClick();
		Dialog topUp = ShadowDialog.getLatestDialog();
		assertEquals("你的积分不足，是否立即去充值?", ((TextView) topUp.findViewById(R.id.dialog_message)).getText().toString());
		topUp.findViewById(R.id.dialog_sure).performClick();
		host.runUntil(ToSpendActivity.class, 5000);

		// 小芳 sends one back: its points are added and it is kept
		local = localScore();
		tech.send(MyChatCopyTest.CUSTOMER, "{\"text\":\"小芳  送给你一 ‘咖啡’\",\"attrs\":{\"chat_name\":\"小芳\",\"0001gift\":\"咖啡;2;20\"}}");
		// Polls for up to 5 s until the received gift changes the local score.
		for (int i = 0; i < 100 && localScore() == local; i++) {
			host.run(50);
		}
		assertEquals(local + 20, localScore());
		assertEquals(1, ChatDB.getInstance(chat).getReceiverGift(MyChatCopyTest.TECH).size());
	}
}
