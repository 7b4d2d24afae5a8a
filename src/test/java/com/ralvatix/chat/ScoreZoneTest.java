/*
 * Walks from the main screen's fourth tab to the points centre. It opens the gift exchange and
 * returns, then opens the cash-out screen, whose total_score must show the local V score, and
 * backs out to the main screen. Each runUntil waits up to 5 s for that screen to be in front,
 * except the 20 s allowed for the start.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.gift.ExchangeGiftActivity;
import com.ralvatix.score.zone.ToMoneyActivity;

/** The points centre opens the gift exchange and the cash-out. */
@RunWith(RobolectricTestRunner.class)
public class ScoreZoneTest {
	@After
	public void signOut() {
		// Signing out after the test keeps its IM session out of later tests.
		EMChatManager.getInstance().logout();
	}

	@Test
	public void pointsCentreOpensGiftExchangeAndCashOut() {
		// Fixes the device's account id before the start, so the screens show that account's data.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_score_to_thing).performClick();
		ScoreZoneActivity zone = host.runUntil(ScoreZoneActivity.class, 5000);

		zone.findViewById(R.id.score_zone_exchange).performClick();
		host.runUntil(ExchangeGiftActivity.class, 5000).findViewById(R.id.top_back).performClick();
		host.runUntil(ScoreZoneActivity.class, 5000).findViewById(R.id.to_money_parent).performClick();
		ToMoneyActivity money = host.runUntil(ToMoneyActivity.class, 5000);
		// The label is compared as a string, so it must hold only the number.
		String score = String.valueOf(App.getInstance().getUserInfo().getVScore());
		assertEquals(score, ((TextView) money.findViewById(R.id.total_score)).getText().toString());

		money.findViewById(R.id.top_back).performClick();
		// Back from the cash-out and then from the points centre must return to the main screen.
		host.runUntil(ScoreZoneActivity.class, 5000).findViewById(R.id.top_back).performClick();
		host.runUntil(NearServiceActivity.class, 5000);
	}
}
