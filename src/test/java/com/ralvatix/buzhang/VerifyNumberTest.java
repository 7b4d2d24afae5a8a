/*
 * Walks a manager through the group-buy code check on the verify screen. An unknown code is
 * refused with the backend's message in a dialog. A valid code shows its deal, price and validity
 * and is redeemed on confirm, and entering it again is refused.
 */
package com.ralvatix.buzhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

/** A shop manager checks a group-buy code and redeems it. */
@RunWith(RobolectricTestRunner.class)
public class VerifyNumberTest {
	/** 张店长, manager of shop 1. */
	private static final String MANAGER = "5f2b8c1e-4a7d-4e19-9b3c-000000001101";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * Reads a TextView's text by id from a dialog; any other view type fails the cast.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void managerSeesTheCodesDealAndRedeemsItAnUnknownCodeGetsTheBackendsMessage() {
		Common.setGuid(RuntimeEnvironment.getApplication(), MANAGER);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_verify_number).performClick();
		VerifyNumberActivity verify = host.runUntil(VerifyNumberActivity.class, 5000);
		TextView code = (TextView) verify.findViewById(R.id.input_award_code);

		// This code is unknown to the backend, so the reply comes back as a message dialog.
		code.setText("80019999");
		verify.findViewById(R.id.input_award_code_sure).performClick();
		// Runs about 800 ms of real time and looper time so the check's reply and its dialog can
		// arrive.
		host.run(800);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals("团购券不存在，请核对后再输入", text(refused, R.id.dialog_message));
		refused.findViewById(R.id.dialog_sure).performClick();

		code.setText("80010001");
		verify.findViewById(R.id.input_award_code_sure).performClick();
		host.run(800);
		Dialog deal = ShadowDialog.getLatestDialog();
		assertTrue(deal.isShowing());
		assertEquals("足道养生馆 60分钟足疗", text(deal, R.id.dialog_verify_name));
		assertEquals("结算价格68.0元", text(deal, R.id.dialog_verify_price));
		assertEquals("有效日期:2026-12-01 到 2099-12-31", text(deal, R.id.dialog_verify_time));
		// Confirming the deal dialog sends the redemption; the dialog then closes and a toast
		// reports success.
		deal.findViewById(R.id.dialog_sure).performClick();
		host.run(800);
		assertFalse(deal.isShowing());
		assertEquals("团购劵抵现成功。", ShadowToast.getTextOfLatestToast());

		// once redeemed, the same code is refused
		verify.findViewById(R.id.input_award_code_sure).performClick();
		// The code field still holds the redeemed code, so the confirm tap above resubmits it.
		host.run(800);
		assertEquals("该团购券已使用", text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
	}
}
