/*
 * Drives the gift-exchange screen under Robolectric as a signed-in technician. Each test first
 * calls open, which stores the member's guid, launches the app through AppHost and taps from the
 * main screen's fourth tab into the exchange screen. It then steps the app until at least three
 * pictured gifts are shown. The helpers gone, next, tap and toast share one pattern: step the app
 * in 20 ms slices for a bounded number of rounds until a dialog or toast changes. A condition that
 * never arrives therefore ends the wait after a few seconds, and the following assertion fails
 * instead of the test hanging.
 */
package com.ralvatix.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.view.WaterImage;

/** Real gifts for V points, prize codes and the group-buy codes they give. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeGiftTest {
	/** Technician 小芳 (member 1001). */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	/**
	 * Set by open. gone, next, tap and toast all step this host, so open must run before any of
	 * them.
	 */
	private AppHost host;

	@After
	public void signOut() {
		// Runs after every test, passed or failed, and ends the chat client's session.
		EMChatManager.getInstance().logout();
	}

	private ExchangeGiftActivity open() {
		// Stored before launch so that it is already in place while the app starts.
		Common.setGuid(RuntimeEnvironment.getApplication(), TECH);
		host = new AppHost().launch();
		// Allows up to 20000 ms for the first screen, four times the 5000 ms that the later
		// screens get.
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		// The fourth tab has to be showing before the exchange row can be clicked.
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_exchange).performClick();
		ExchangeGiftActivity exchange = host.runUntil(ExchangeGiftActivity.class, 5000);
		ViewGroup list = (ViewGroup) exchange.findViewById(R.id.real_gift_parent);
		// Runs at most 250 rounds of 20 ms, about 5 s. It stops once there are three or more gift
		// pictures and each has a drawable; otherwise it gives up and leaves the test's own
		// asserts to fail. pictured is true for an empty list, which is why the count is checked
		// as well.
		for (int i = 0; i < 250 && (children(list, WaterImage.class).size() < 3 || !pictured(list)); i++) {
			host.run(20);
		}
		return exchange;
	}

	/**
	 * True when no WaterImage child lacks a drawable, including when there are none.
	 */
	private static boolean pictured(ViewGroup list) {
		for (WaterImage gift : children(list, WaterImage.class)) {
			if (gift.getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	/** Runs the app until the dialog it showed is gone. */
	private void gone(Dialog shown) {
		for (int i = 0; i < 250 && shown.isShowing(); i++) {
			host.run(20);
		}
	}

	/** Runs the app until it shows a dialog after the one given. */
	private Dialog next(Dialog shown) {
		// Compares by identity, so any other dialog object ends the loop. If none comes within 250
		// rounds, the same dialog is returned.
		for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == shown; i++) {
			host.run(20);
		}
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Accepts a Dialog, a View or an Activity; anything else is cast to Activity and throws
	 * ClassCastException. The view found must be a TextView, or the cast on the return throws.
	 */
	static String text(Object screen, int id) {
		View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
				: screen instanceof View ? ((View) screen).findViewById(id) : ((Activity) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Looks only at direct children, not deeper descendants, and keeps their order. Returns an
	 * empty list when none match.
	 */
	private static <T extends View> List<T> children(ViewGroup parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				found.add(type.cast(parent.getChildAt(i)));
			}
		}
		return found;
	}

	/** A finger's tap on a gift picture, whose click comes when its ripple has been drawn out. */
	private void tap(View gift) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point (10,10), 80 ms apart, so the view sees a short tap rather
		// than a long press.
		gift.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		gift.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
		// The bitmap is as large as the view. createBitmap throws if the view has not been laid
		// out and its width or height is zero.
		Canvas screen = new Canvas(Bitmap.createBitmap(gift.getWidth(), gift.getHeight(), Bitmap.Config.ARGB_8888));
		Dialog before = ShadowDialog.getLatestDialog();
		// Each round draws the picture once and then steps 20 ms, for at most 50 rounds (about 1
		// s). A new dialog object ends the loop early.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == before; i++) {
			gift.draw(screen);
			host.run(20);
		}
	}

	/** Runs the app until it shows a new short message. */
	private void toast() {
		// Counts toasts rather than comparing text, so a repeated message with the same words
		// still ends the wait.
		int shown = ShadowToast.shownToastCount();
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == shown; i++) {
			host.run(20);
		}
	}

	@Test
	public void exchangesARealGiftAndTooFewPointsAreRefused() {
		ExchangeGiftActivity exchange = open();
		// Read before any exchange, so every later score check compares against this starting
		// value.
		int before = App.getInstance().getUserInfo().getVScore();
		assertEquals(String.valueOf(before), text(exchange, R.id.exchange_score));
		List<WaterImage> gifts = children((ViewGroup) exchange.findViewById(R.id.real_gift_parent), WaterImage.class);
		assertEquals(3, gifts.size());
		for (WaterImage gift : gifts) {
			assertNotNull(gift.getDrawable());
		}

		tap(gifts.get(0));
		Dialog sure = ShadowDialog.getLatestDialog();
		// The first gift's confirm dialog names its price, and 200 is the amount expected to come
		// off below.
		assertTrue(text(sure, R.id.dialog_message).contains("200"));
		sure.findViewById(R.id.dialog_sure).performClick();
		toast();
		assertEquals("兑换成功！", ShadowToast.getTextOfLatestToast());
		// Example: starting from 500 points, the label must read 300 after the exchange.
		assertEquals(String.valueOf(before - 200), text(exchange, R.id.exchange_score));

		// The second gift costs more than what is left, so confirming it must bring the shortfall
		// toast and leave the score at before minus 200.
		tap(gifts.get(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		toast();
		// The toast text doubles as the failure message, so a different refusal shows what was
		// actually said.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("你的V分不足，兑换保温杯还差"));
		assertEquals(String.valueOf(before - 200), text(exchange, R.id.exchange_score));

		// back on the my page, which shows the points left
		exchange.findViewById(R.id.top_back).performClick();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 5000);
		// The my page shows the same reduced total, so the change made on the exchange screen has
		// to reach the main screen too.
		assertEquals(String.valueOf(before - 200), text(main, R.id.my_scroce));
	}

	/** Sends a prize code from the code input; its answer comes in below the input. */
	private ViewGroup check(ExchangeGiftActivity exchange, String code) {
		((TextView) exchange.findViewById(R.id.input_award_code)).setText(code);
		exchange.findViewById(R.id.input_award_code_sure).performClick();
		// Waits for whatever dialog is latest after the click to close. If that is an older dialog
		// already closed, the wait ends at once.
		gone(ShadowDialog.getLatestDialog());
		// After a prize is taken this group is back to one child, so an answer adds exactly one
		// child after the first, which callers read at index 1.
		return (ViewGroup) exchange.findViewById(R.id.input_code_parent);
	}

	@Test
	public void prizeCodesGiveEachPrizeAndItsGroupBuyCodeJoinsTheList() {
		ExchangeGiftActivity exchange = open();
		// The code input stays hidden until this button is pressed.
		exchange.findViewById(R.id.input_award_code_button).performClick();
		assertEquals(View.VISIBLE, exchange.findViewById(R.id.input_code_parent).getVisibility());

		// V points: the prize's picture; a tap takes the prize and clears it
		ViewGroup codes = check(exchange, "V100888");
		// For a points prize the answer is an ImageView, and clicking it takes the prize.
		assertTrue(codes.getChildAt(1) instanceof ImageView);
		codes.getChildAt(1).performClick();
		gone(ShadowDialog.getLatestDialog());
		assertEquals("奖励领取成功！", ShadowToast.getTextOfLatestToast());
		// Back to one child, because the answer row is removed once the prize is taken.
		assertEquals(1, codes.getChildCount());

		// phone credit: to the 11-digit phone number given
		check(exchange, "TEL30666").getChildAt(1).performClick();
		Dialog phone = ShadowDialog.getLatestDialog();
		((TextView) phone.findViewById(R.id.dialog_input_name)).setText("1380000100");
		// Ten digits are refused with a toast and the dialog stays open; the next try, with 11
		// digits, goes through.
		phone.findViewById(R.id.dialog_sure).performClick();
		assertEquals("你输入11位的手机号码", ShadowToast.getTextOfLatestToast());
		((TextView) phone.findViewById(R.id.dialog_input_name)).setText("13800001001");
		phone.findViewById(R.id.dialog_sure).performClick();
		gone(phone);
		assertEquals("奖励领取成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, codes.getChildCount());

		// a cash voucher and a group-buy at the shop nearest here: their codes come in a dialog
		List<String> passes = new ArrayList<String>();
		// Each pair is a code and the coupon title its dialog must show. The code each dialog
		// shows is collected in passes.
		String[][] prizes = {{"CASH20555", "康乐足浴 20元现金券"}, {"MUZU777", "足道养生馆 60分钟足疗"}};
		for (String[] prize : prizes) {
			check(exchange, prize[0]);
			// Recorded so that next can wait for the coupon dialog that follows this one.
			Dialog checking = ShadowDialog.getLatestDialog();
			codes.getChildAt(1).performClick();
			Dialog code = next(checking);
			assertEquals(prize[1], text(code, R.id.coupon_title));
			passes.add(text(code, R.id.coupon_code));
			code.findViewById(R.id.coupon_sure).performClick();
		}

		// the group-buy list, opened again, holds both codes
		exchange.findViewById(R.id.top_back).performClick();
		// The second back leaves the screen; the first only closed the code input, as the last
		// test shows.
		exchange.findViewById(R.id.top_back).performClick();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 5000);
		main.findViewById(R.id.my_exchange).performClick();
		exchange = host.runUntil(ExchangeGiftActivity.class, 5000);
		List<String> listed = new ArrayList<String>();
		// Rebuilds the list each round because rows may still be loading. The loop ends when the
		// list holds every collected code, or after 250 rounds; containsAll ignores extra rows and
		// their order.
		for (int i = 0; i < 250 && !listed.containsAll(passes); i++) {
			host.run(20);
			listed.clear();
			// Rows are the direct ViewGroup children, and each must have a coupon_code TextView or
			// text throws.
			for (ViewGroup row : children((ViewGroup) exchange.findViewById(R.id.real_gift_parent), ViewGroup.class)) {
				listed.add(text(row, R.id.coupon_code));
			}
		}
		// The message prints both lists, so a failing run shows what was listed against what was
		// expected.
		assertTrue(listed + " " + passes, listed.containsAll(passes));
	}

	@Test
	public void unknownUsedAndExpiredPrizeCodesAreRefusedWithTheBackendsWord() {
		ExchangeGiftActivity exchange = open();
		exchange.findViewById(R.id.input_award_code_button).performClick();
		// Each code is paired with the exact message its answer row must show.
		String[][] refused = {{"NOSUCH1", "奖券不存在，请核对后再输入"}, {"V20USED", "该奖券已被使用"}, {"V50OLD", "该奖券已过期"}};
		for (String[] code : refused) {
			ViewGroup codes = check(exchange, code[0]);
			// Two children every time means the input row plus one answer: each refusal replaces
			// the previous answer rather than adding to it.
			assertEquals(2, codes.getChildCount());
			assertEquals(code[1], text(codes, R.id.coupon_not_exist));
		}
		// back first closes the code input, then the screen
		exchange.findViewById(R.id.top_back).performClick();
		assertEquals(View.GONE, exchange.findViewById(R.id.input_code_parent).getVisibility());
		// Still open, because the back went to the code input rather than finishing the screen.
		assertTrue(!exchange.isFinishing());
	}
}
