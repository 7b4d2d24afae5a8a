/*
 * Robolectric tests of the V point top-up screen, reached from the fourth main tab as member 1005.
 * open waits until the loading view is hidden and returns the container of amount rows. toast
 * waits for the next toast by watching the shown count. The Alipay result is set through
 * AliPay.setPaidForTests, and signOut resets it to false after each test so a paid result never
 * carries into the next one.
 */
package com.ralvatix.score.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.alipay.android.app.sdk.AliPay;
import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.view.SingleChoiceLayout;

/** V points topped up through Alipay or WeChat Pay. */
@RunWith(RobolectricTestRunner.class)
public class ToSpendTest {
	private AppHost host;

	@After
	public void signOut() {
		AliPay.setPaidForTests(false);
		EMChatManager.getInstance().logout();
	}

	/** Opens the top-up from the main screen as 老王 and waits for its amounts. */
	private ViewGroup open() {
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_want_add_score).performClick();
		ToSpendActivity spend = host.runUntil(ToSpendActivity.class, 5000);
		// Steps until the loading view is no longer visible, or 250 steps pass, so the amount rows
		// are filled in before they are read.
		for (int i = 0; i < 250 && spend.findViewById(R.id.spend_loading).getVisibility() == View.VISIBLE; i++) {
			host.run(20);
		}
		return (ViewGroup) spend.findViewById(R.id.spend_parent);
	}

	/** Runs the app until it shows a new short message. */
	private void toast() {
		// Compares the count rather than the text, so the same message shown twice still counts as
		// new.
		int shown = ShadowToast.shownToastCount();
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == shown; i++) {
			host.run(20);
		}
	}

	@Test
	public void topUpAmountsAndBothPaymentsEndUnpaidWithoutPoints() {
		ViewGroup amounts = open();
		int before = App.getInstance().getUserInfo().getVScore();
		// Each amount pairs a price with the points it buys: 10 yuan buys 1000, while larger
		// amounts carry more, e.g. 100 yuan buys 11000 rather than 10000.
		String[][] listed = {{"10.0元", "1000"}, {"30.0元", "3100"}, {"50.0元", "5300"}, {"100.0元", "11000"}};
		// The container holds two children per amount, with each amount row at an even index, so
		// amount i is child i * 2.
		assertEquals(listed.length * 2, amounts.getChildCount());
		for (int i = 0; i < listed.length; i++) {
			View row = amounts.getChildAt(i * 2);
			assertEquals(listed[i][0], ((TextView) row.findViewById(R.id.spend_item_spend)).getText().toString());
			assertEquals(listed[i][1], ((TextView) row.findViewById(R.id.spend_item_score)).getText().toString());
		}
		SingleChoiceLayout first = (SingleChoiceLayout) amounts.getChildAt(0), second = (SingleChoiceLayout) amounts.getChildAt(2);
		// The first amount starts out chosen, and choosing the second clears the first.
		assertTrue(first.isChoose());
		second.performClick();
		assertTrue(second.isChoose());
		assertFalse(first.isChoose());

		ToSpendActivity spend = (ToSpendActivity) host.top();
		// With the paid flag off, Alipay ends as cancelled and WeChat Pay is given one second; the
		// balance must stay the same and the screen must stay open.
		spend.findViewById(R.id.spend_sure_zhifubao).performClick();
		toast();
		assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
		spend.findViewById(R.id.spend_sure_weixin).performClick();
		host.run(1000);
		assertEquals(before, App.getInstance().getUserInfo().getVScore());
		assertFalse(spend.isFinishing());
	}

	@Test
	public void aPaidAlipayTopUpAddsItsPointsAndClosesTheScreen() {
		ViewGroup amounts = open();
		int before = App.getInstance().getUserInfo().getVScore();
		AliPay.setPaidForTests(true);
		// No other amount was chosen, so the first amount's 1000 points are added and the app
		// returns to the main screen.
		host.top().findViewById(R.id.spend_sure_zhifubao).performClick();
		host.runUntil(NearServiceActivity.class, 5000);
		assertEquals(before + 1000, App.getInstance().getUserInfo().getVScore());
	}
}
