/*
 * Robolectric tests that reach the cash-out screen through the fourth main tab and the points
 * centre, then cash V points out to a phone number or, on the second tab, to an account. open sets
 * host and main, which cashOut and the tests rely on, so it must run first. cashOut drives one
 * whole exchange: it types the account, presses the button, checks and confirms the echoed number,
 * then steps the app until a dialog other than the confirmation or a progress dialog is showing.
 * After each test the chat manager is logged out.
 */
package com.ralvatix.score.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.ScoreZoneActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

/** V points cashed out as phone credit or to an account, and the screen's rules. */
@RunWith(RobolectricTestRunner.class)
public class ToMoneyTest {
	/**
	 * Set by open; main is kept so a test can check that the balance on the main screen changed as
	 * well.
	 */
	private AppHost host;
	private NearServiceActivity main;

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** Starts the app as the member of that number and opens the cash-out from the points centre. */
	private ToMoneyActivity open(int member) {
		// The member number is appended to a fixed prefix, so open(1002) gives the id ending in
		// 00001002.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-00000000" + member);
		host = new AppHost().launch();
		main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_score_to_thing).performClick();
		host.runUntil(ScoreZoneActivity.class, 5000).findViewById(R.id.to_money_parent).performClick();
		return host.runUntil(ToMoneyActivity.class, 5000);
	}

	/**
	 * Accepts either a dialog or the cash-out activity, since both have findViewById but share no
	 * common type here; any other object fails the cast.
	 */
	private static String text(Object screen, int id) {
		View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((ToMoneyActivity) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Types the account, presses the button, confirms the account and waits for the answer's dialog. */
	private Dialog cashOut(ToMoneyActivity money, String account) {
		((TextView) money.findViewById(R.id.to_money_phone)).setText(account);
		money.findViewById(R.id.to_phone_money_sure).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("你输入的号码为" + account, text(confirm, R.id.dialog_message));
		confirm.findViewById(R.id.dialog_sure).performClick();
		// Steps 20 at a time, up to 250 times, while the latest dialog is still the confirmation
		// or a progress dialog. It then returns the first answer dialog, or whatever is showing
		// when the steps run out.
		for (int i = 0; i < 250 && (ShadowDialog.getLatestDialog() == confirm || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			host.run(20);
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void technicianCashesOutPhoneCreditAndTheBackendTakesThePoints() {
		ToMoneyActivity money = open(1002);
		int before = App.getInstance().getUserInfo().getVScore();
		// The amount offered is in whole yuan at 100 points each, and integer division drops the
		// remainder: 250 points give 2元.
		assertEquals(before / 100 + "元", text(money, R.id.to_money_can_get));

		Dialog done = cashOut(money, "13800001002");
		assertEquals("话费充值已提交，请留意到账短信", text(done, R.id.dialog_message));
		// One cash-out takes 100 points, and both this screen and the main screen must show what
		// is left.
		String left = String.valueOf(before - 100);
		assertEquals(left, text(money, R.id.total_score));
		assertEquals(left, ((TextView) main.findViewById(R.id.my_scroce)).getText().toString());
		// what is left (阿杰 has 150) no longer reaches 1 yuan
		assertEquals((before - 100) / 100 + "元", text(money, R.id.to_money_can_get));
		done.dismiss();
		money.findViewById(R.id.to_phone_money_sure).performClick();
		assertEquals("亲    你的v分不够哦", text(ShadowDialog.getLatestDialog(), R.id.dialog_message));

		// the backend took them: its V point records begin with the cash-out
		ShadowDialog.getLatestDialog().dismiss();
		money.findViewById(R.id.top_back).performClick();
		host.runUntil(ScoreZoneActivity.class, 5000).findViewById(R.id.top_back).performClick();
		host.runUntil(NearServiceActivity.class, 5000).findViewById(R.id.score_record_parent).performClick();
		ListView records = (ListView) host.runUntil(ScoreRecordActivity.class, 5000).findViewById(R.id.socre_record_list);
		for (int i = 0; i < 250 && records.getAdapter() == null; i++) {
			host.run(20);
		}
		// Position 1 is the first record after the header, so the cash-out must be the member's
		// latest record: 1 yuan of phone credit for -100 points.
		View last = records.getAdapter().getView(1, null, records);
		assertEquals("兑换话费1元", ((TextView) last.findViewById(R.id.score_redcord_name)).getText().toString());
		assertEquals("-100", ((TextView) last.findViewById(R.id.score_record_number)).getText().toString());
	}

	@Test
	public void aRefusedCashOutGivesThePointsBackAndAnAlipayAccountGetsThem() {
		ToMoneyActivity money = open(1001);
		int before = App.getInstance().getUserInfo().getVScore();
		((TextView) money.findViewById(R.id.to_money_phone)).setText("1380000100");
		money.findViewById(R.id.to_phone_money_sure).performClick();
		assertEquals("你在上方输入要充值的手机号码", ShadowToast.getTextOfLatestToast());

		// An eleven-digit number starting with 2 passes the local check and reaches the backend,
		// which refuses it; the balance must then equal the starting balance.
		Dialog refused = cashOut(money, "23800001001");
		assertEquals("你选的充值面额不支持", text(refused, R.id.dialog_message));
		assertEquals(String.valueOf(before), text(money, R.id.total_score));
		refused.findViewById(R.id.dialog_cancel).performClick();

		// The second tab switches to cashing out to an account, which here takes an address-form
		// account and costs the same 100 points.
		money.findViewById(R.id.score_tab2).performClick();
		Dialog done = cashOut(money, "xiaofang@example.com");
		assertEquals("提现申请已提交，将在3个工作日内到账", text(done, R.id.dialog_message));
		assertEquals(String.valueOf(before - 100), text(money, R.id.total_score));
	}

	@Test
	public void customersCannotCashOut() {
		// For member 1005 the button stays disabled on both the first and third tabs, and the
		// only_jishi_can_do notice is visible.
		ToMoneyActivity money = open(1005);
		assertFalse(money.findViewById(R.id.to_phone_money_sure).isEnabled());
		assertEquals(View.VISIBLE, money.findViewById(R.id.only_jishi_can_do).getVisibility());
		money.findViewById(R.id.score_tab3).performClick();
		assertFalse(money.findViewById(R.id.to_phone_money_sure).isEnabled());
	}
}
