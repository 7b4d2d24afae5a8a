/*
 * Drives the coupon screens end to end under Robolectric. Each test signs in by storing a member
 * guid, launches the app through AppHost and taps through to the coupon list. It then acts on
 * rows, the detail screen and dialogs, pumping the app's loop with host.run or host.runUntil until
 * the awaited screen, list size, toast or dialog shows. open must run first in each test because
 * it sets host and cards, which every other helper reads. A scan is simulated by handing the
 * detail screen an activity result that carries a JSON shop id.
 */
package com.ralvatix.ui.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

import zxing.activity.CaptureActivity;

/** My coupons, a coupon's detail with its QR code, using, sharing and getting one more. */
@RunWith(RobolectricTestRunner.class)
public class MyCardTest {
	/**
	 * Set by open and used by every wait afterwards; it stays null until open has run.
	 */
	private AppHost host;
	/**
	 * The list screen in view; the second test reassigns it after reopening, so that listed reads
	 * the new instance rather than the finished one.
	 */
	private MyCardActivity cards;

	@After
	public void signOut() {
		// Ends the chat session after every test, whether it passed or failed.
		EMChatManager.getInstance().logout();
	}

	/** Opens 老王's coupons from the main screen and waits for the list. */
	private ListView open() {
		// The guid decides which member the app signs in as, so it has to be stored before launch
		// reads it.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		host = new AppHost().launch();
		// Allows up to 20 s for start-up, then 300 ms more, before tapping the fourth tab and the
		// coupon entry.
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		host.run(300);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_card).performClick();
		cards = host.runUntil(MyCardActivity.class, 5000);
		return listed();
	}

	/**
	 * Polls in 20 ms steps, at most 250 times (about 5 s of app time), and returns the list even
	 * if it never fills, so a later row lookup fails instead of this wait.
	 */
	private ListView listed() {
		ListView list = (ListView) cards.findViewById(R.id.xlv_my_code);
		// More than two items is required because row skips the first and the last position, so
		// three items is the smallest list with one coupon row in it.
		for (int i = 0; i < 250 && list.getAdapter().getCount() <= 2; i++) {
			host.run(20);
		}
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's row of the coupon with that code. */
	private static View row(ListView list, String pass) {
		ListAdapter adapter = list.getAdapter();
		// Positions 0 and count-1 are never read: with 5 items only 1, 2 and 3 are checked. No
		// match returns null, and detail then throws a NullPointerException on the click.
		for (int i = 1; i < adapter.getCount() - 1; i++) {
			View row = adapter.getView(i, null, list);
			if (pass.equals(text(row, R.id.tv_card_pwd))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Taps the coupon's row and waits up to 5 s for its detail screen.
	 */
	private MyCardDetailActivity detail(ListView list, String pass) {
		row(list, pass).performClick();
		return host.runUntil(MyCardDetailActivity.class, 5000);
	}

	/** Runs the app until it shows a new short message or dialog. */
	private void answer() {
		// The toast count and the latest dialog's identity are the baseline; the loop stops as
		// soon as either changes, or after 250 steps of 20 ms without failing, leaving the next
		// assertion to report it.
		int toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == toasts && ShadowDialog.getLatestDialog() == dialog; i++) {
			host.run(20);
		}
	}

	/** Presses 去使用; the scanner, having no camera, reads the shop's code the test holds up. */
	private void scanShop(MyCardDetailActivity detail, int shop) {
		detail.findViewById(R.id.btn_goto_pay).performClick();
		// The runUntil keeps the detail screen in front; receiveResult then delivers RESULT_OK
		// with a "result" extra, e.g. shop 2 gives {"shop_id":2}.
		host.runUntil(MyCardDetailActivity.class, 5000);
		shadowOf(detail).receiveResult(new Intent(detail, CaptureActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("result", "{\"shop_id\":" + shop + "}"));
		answer();
	}

	@Test
	public void couponNearHereShowsItsCodeAndIsUsedAtItsShopThenShared() {
		ListView list = open();
		// The main screen must have passed its longitude to the list screen.
		assertEquals(116.417, cards.getIntent().getDoubleExtra("longitude", 0), 1e-6);
		View usable = row(list, "62010001");
		assertEquals("足道养生馆20元代金券", text(usable, R.id.tv_card_name));
		assertEquals("未使用", text(usable, R.id.tv_userable));
		MyCardDetailActivity detail = detail(list, "62010001");
		assertNotNull(((ImageView) detail.findViewById(R.id.share_qrcode)).getDrawable());

		// A shop the coupon does not belong to is refused with a toast, and the status stays 未使用.
		scanShop(detail, 2);
		assertEquals("该券不能在本店使用", ShadowToast.getTextOfLatestToast());
		assertEquals("未使用", text(detail.findViewById(android.R.id.content), R.id.tv_userable));

		// At its own shop the coupon turns 已使用 and the share area appears.
		scanShop(detail, 1);
		assertEquals("已使用", text(detail.findViewById(android.R.id.content), R.id.tv_userable));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_share).getVisibility());
		// WeChat is not installed: the share goes to the system's share
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_to_friend).performClick();
		host.run(100);
		// host.others collects intents the app sent out of itself; the share must be the first.
		assertEquals(Intent.ACTION_SEND, host.others.get(0).getAction());
		assertTrue(host.others.get(0).getStringExtra(Intent.EXTRA_TEXT).startsWith("过足瘾-红包\n来抢红包咯\nhttp://share.example/"));
	}

	@Test
	public void aUsedCouponSharedGetsOneMoreOnceAndAnExpiredOneOffersNothing() {
		ListView list = open();
		// held counts every adapter item, including the two positions row skips, so after
		// reopening exactly one more is expected.
		int held = list.getAdapter().getCount();
		assertEquals("点击分享，再来一张", text(row(list, "62010002"), R.id.tv_share_text));
		MyCardDetailActivity detail = detail(list, "62010002");
		assertEquals(View.GONE, detail.findViewById(R.id.ll_use).getVisibility());
		// Sharing a used coupon sends one outside intent and shows a dialog offering another
		// coupon.
		detail.findViewById(R.id.btn_share_to_friend_u).performClick();
		answer();
		assertEquals(1, host.others.size());
		Dialog more = ShadowDialog.getLatestDialog();
		assertTrue(more.isShowing());
		// The dialog is closed first so the second share's reply can be told apart.
		more.findViewById(R.id.ll_dismiss_dialog).performClick();
		detail.findViewById(R.id.btn_share_to_friend_circle_u).performClick();
		answer();
		// A second share of the same coupon is refused with a toast.
		assertEquals("这张券已经再领过一张了", ShadowToast.getTextOfLatestToast());

		// the coupons, opened again, hold one more
		detail.findViewById(R.id.top_back).performClick();
		host.runUntil(MyCardActivity.class, 5000).findViewById(R.id.top_back).performClick();
		host.runUntil(NearServiceActivity.class, 5000).findViewById(R.id.my_card).performClick();
		cards = host.runUntil(MyCardActivity.class, 5000);
		list = listed();
		assertEquals(held + 1, list.getAdapter().getCount());

		detail = detail(list, "62010003");
		assertEquals("已过期", text(detail.findViewById(android.R.id.content), R.id.tv_userable));
		// An expired coupon hides all three action areas.
		for (int part : new int[] {R.id.ll_use, R.id.ll_share, R.id.ll_scan}) {
			assertEquals(View.GONE, detail.findViewById(part).getVisibility());
		}
	}
}
