/*
 * Robolectric tests that sign in as a chosen member, open the V point record screen from the main
 * screen, and check three things: its paged list, its invite-ranking tab and the list of received
 * gifts. start stores the member id before AppHost launches the app, so each test must call it
 * before using host. rows and row read the list through its adapter, whose first and last
 * positions are a header and a footer, so record n sits at adapter position n + 1. After each test
 * the chat manager is logged out, so one test's sign-in does not carry into the next.
 */
package com.ralvatix.score.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.RegInputNameActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.hx.chat.MyChatCopy;

/** The V point records with the invite ranking, and the gifts received. */
@RunWith(RobolectricTestRunner.class)
public class ScoreRecordTest {
	/** Technician 小雨 (member 1003), with 22 V point records. */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001003";
	/** 阿杰 (member 1002), the second nearest. */
	private static final String TECH2 = "5f2b8c1e-4a7d-4e19-9b3c-000000001002";

	/**
	 * Set by start and then used by rows and the tests to step the app's main loop; it stays null
	 * until start has run.
	 */
	private AppHost host;

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * Stores the member id before the launch so that the new app picks it up, waits for the main
	 * screen with a limit of 20000 in runUntil's units, then clicks the fourth tab.
	 */
	private NearServiceActivity start(String member) {
		Common.setGuid(RuntimeEnvironment.getApplication(), member);
		host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		return main;
	}

	/** Runs the app until the list holds that many rows (with its header and footer). */
	private int rows(ListView list, int rows) {
		// Steps the app 20 at a time, at most 250 times, until the adapter exists and its count
		// equals rows + 2; for example, 20 records need a count of 22. If the count never matches,
		// the method still returns the count it has minus 2, so the caller's assertEquals reports
		// the real number.
		for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() != rows + 2); i++) {
			host.run(20);
		}
		return list.getAdapter().getCount() - 2;
	}

	private static String row(ListView list, int position, int id) {
		ListAdapter adapter = list.getAdapter();
		// Position is shifted by one past the header, so row 0 is adapter position 1; passing no
		// recycled view builds a fresh row, so the text is what the adapter binds for that
		// position.
		return ((TextView) adapter.getView(position + 1, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void recordsLoadByPagesAndTheInviteRankingShows() {
		start(TECH).findViewById(R.id.score_record_parent).performClick();
		ScoreRecordActivity records = host.runUntil(ScoreRecordActivity.class, 5000);
		ListView list = (ListView) records.findViewById(R.id.socre_record_list);
		// The first page holds 20 of this member's 22 records.
		assertEquals(20, rows(list, 20));
		assertEquals("收到礼物：咖啡", row(list, 0, R.id.score_redcord_name));
		assertEquals("+20", row(list, 0, R.id.score_record_number));
		assertEquals("2026年11月22日 19:30", row(list, 0, R.id.score_record_time));

		// the footer loads the next page, a pull down from the top starts again at the first
		ListAdapter adapter = list.getAdapter();
		// The last adapter position is the footer; clicking it appends the next page, bringing the
		// list to 22 records, the last of which is row 21.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		assertEquals(22, rows(list, 22));
		assertEquals("收到礼物：鲜花", row(list, 21, R.id.score_redcord_name));
		long now = SystemClock.uptimeMillis();
		// All three events share one down time, as a single gesture requires; the move and the up
		// are 400 pixels below the down, 50 and 100 ms after it.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 500, 0));
		assertEquals(20, rows(list, 20));

		// The ranking tab reuses the same list view. record_total then shows this member's own
		// place, which here is not ranked, and each row holds an inviter's name with the invite
		// count and earnings.
		records.findViewById(R.id.sr_invate_index).performClick();
		assertEquals("未上榜", ((TextView) records.findViewById(R.id.record_total)).getText().toString());
		assertEquals("小芳", row(list, 0, R.id.score_redcord_name));
		assertEquals("邀请:2人   收益:20", row(list, 0, R.id.score_record_time));
	}

	@Test
	public void aMemberWithoutRecordsIsToldSo() {
		// 莉莉 (member 1004) has none
		start("5f2b8c1e-4a7d-4e19-9b3c-000000001004").findViewById(R.id.score_record_parent).performClick();
		ScoreRecordActivity records = host.runUntil(ScoreRecordActivity.class, 5000);
		ListView list = (ListView) records.findViewById(R.id.socre_record_list);
		// Only the adapter's arrival is awaited, not a row count, because an empty result gives a
		// fixed three positions: header, one message row and footer.
		for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
			host.run(20);
		}
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("还没有积分记录！", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
	}

	@Test
	public void giftsReceivedListWhatAnotherMemberSent() {
		// a new member sends 阿杰 a flower from the chat
		AppHost sender = new AppHost().launch();
		RegInputNameActivity reg = sender.runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.dialog_reg_name)).setText("小周");
		name.findViewById(R.id.dialog_reg_sure).performClick();
		NearServiceActivity main = sender.runUntil(NearServiceActivity.class, 30000);
		ListView near = (ListView) main.findViewById(R.id.jishi_list);
		// At least three positions are needed so that child 1 exists; the userId assertion then
		// confirms child 1 opened a chat with TECH2.
		for (int i = 0; i < 250 && near.getAdapter().getCount() < 3; i++) {
			sender.run(20);
		}
		near.performItemClick(near.getChildAt(1), 1, 0);
		MyChatCopy chat = sender.runUntil(MyChatCopy.class, 5000);
		assertEquals(TECH2, chat.getIntent().getStringExtra("userId"));
		((ViewGroup) chat.findViewById(R.id.chat_gift_parent)).getChildAt(0).performClick();
		sender.run(1000);
		chat.finish();
		main.finish();
		sender.run(200);
		EMChatManager.getInstance().logout();

		NearServiceActivity mine = start(TECH2);
		mine.findViewById(R.id.my_gift).performClick();
		MyGiftActivity gifts = host.runUntil(MyGiftActivity.class, 5000);
		ListView list = (ListView) gifts.findViewById(android.R.id.list);
		for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
			host.run(20);
		}
		// Scans every gift row and keeps the last name that starts with the flower name; the count
		// in brackets is matched as any digits rather than a fixed number.
		String flowers = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String gift = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.gift_item_name)).getText().toString();
			flowers = gift.startsWith("鲜花") ? gift : flowers;
		}
		assertTrue(String.valueOf(flowers), flowers != null && flowers.matches("鲜花（\\d+件）"));
		// and its V points are on top of the V point records
		gifts.finish();
		host.run(200);
		mine.findViewById(R.id.score_record_parent).performClick();
		list = (ListView) host.runUntil(ScoreRecordActivity.class, 5000).findViewById(R.id.socre_record_list);
		// Waits until the list holds one record or the steps run out, and ignores the result,
		// since only row 0 is checked: the flower just received, worth 10 V points.
		rows(list, 1);
		assertEquals("收到礼物：鲜花", row(list, 0, R.id.score_redcord_name));
		assertEquals("+10", row(list, 0, R.id.score_record_number));
	}
}
