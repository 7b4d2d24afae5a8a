/*
 * Checks that one recorded note moves the income and clock figures by exactly its amounts. Signed
 * in through IncomeFlow.open, the test reads eight figures as numbers, records a note on 记一笔 and
 * reads them again. Each time it also opens the old income screen and demands identical texts. The
 * same activity class serves both summaries; the my-page entry that opens it picks the titles and
 * unit shown.
 */
package com.ralvatix.ui.newui.myincome;

import static com.ralvatix.ui.newui.myincome.IncomeFlow.changed;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.number;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;

/** The income summary (我的收入) and the clock ranks (上钟排行), new and old screens alike. */
@RunWith(RobolectricTestRunner.class)
public class MyIncomeActivityTest {
	/**
	 * Sum then count for today, yesterday, week and month; even indexes hold sums and odd ones
	 * counts, which the rank loop below relies on.
	 */
	private static final int[] FIGURES = {R.id.tv_today_sum, R.id.tv_today_count, R.id.tv_y_sum, R.id.tv_y_count,
			R.id.tv_week_sum, R.id.tv_week_count, R.id.tv_month_sum, R.id.tv_month_count};

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	private static BigDecimal[] figures(AppHost host, Activity screen) {
		// The month count, filled last in this list, being non-empty is taken as the sign that all
		// figures are in; number strips non-digits, e.g. "40元" becomes 40.
		changed(host, screen, R.id.tv_month_count, "");
		BigDecimal[] figures = new BigDecimal[FIGURES.length];
		for (int i = 0; i < FIGURES.length; i++) {
			figures[i] = number(text(screen, FIGURES[i]));
		}
		return figures;
	}

	/** The old screen, opened by its Intent from the new one, shows the same figures. */
	private static void sameOnTheOldScreen(AppHost host, MyIncomeActivity income) {
		// The new screen's comeFrom extra, 0 if absent, is copied so that both screens get the
		// same value.
		income.startActivity(new Intent(income, com.ralvatix.ui.newui.myincomeold.MyIncomeActivity.class)
				.putExtra("comeFrom", income.getIntent().getIntExtra("comeFrom", 0)));
		Activity old = host.runUntil(com.ralvatix.ui.newui.myincomeold.MyIncomeActivity.class, 5000);
		changed(host, old, R.id.tv_month_count, "");
		for (int id : FIGURES) {
			assertEquals(text(income, id), text(old, id));
		}
		assertEquals(text(income, R.id.tv_from), text(old, R.id.tv_from));
		// Finishing the old screen returns to the new one, which is awaited before the next step.
		old.finish();
		host.runUntil(MyIncomeActivity.class, 5000);
	}

	/**
	 * Finishes the screen and taps another entry on the main screen, giving a fresh summary that
	 * fetches its figures anew.
	 */
	private static MyIncomeActivity reopen(AppHost host, Activity screen, int entry) {
		screen.finish();
		host.runUntil(NearServiceActivity.class, 5000).findViewById(entry).performClick();
		return host.runUntil(MyIncomeActivity.class, 5000);
	}

	@Test
	public void aRecordedNoteCountsTodayThisWeekAndMonthAndInTheRanks() {
		AppHost host = new AppHost();
		MyIncomeActivity ranks = IncomeFlow.open(host, R.id.rl_all_worktime, MyIncomeActivity.class);
		BigDecimal[] ranksBefore = figures(host, ranks);
		assertEquals("上钟排行", text(ranks, R.id.top_title));
		assertEquals("钟", text(ranks, R.id.tv_from));
		sameOnTheOldScreen(host, ranks);

		MyIncomeActivity income = reopen(host, ranks, R.id.rl_my_income);
		BigDecimal[] before = figures(host, income);
		assertEquals("我的收入", text(income, R.id.top_title));
		assertEquals("元", text(income, R.id.tv_from));
		sameOnTheOldScreen(host, income);
		// Kept so that changed can wait until today's count differs once the note is saved.
		String today = text(income, R.id.tv_today_count);
		income.findViewById(R.id.btn_take_order).performClick();
		BigDecimal commission = number(IncomeFlow.record(host, host.runUntil(TakeOrderActivity.class, 5000), "按摩", "加钟"));
		assertEquals(new BigDecimal(60), commission);
		host.runUntil(MyIncomeActivity.class, 5000);
		changed(host, income, R.id.tv_today_count, today);
		BigDecimal[] after = figures(host, income);
		// today, yesterday, week, month: commission and clocks
		BigDecimal[] added = {commission, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, commission, BigDecimal.ONE,
				commission, BigDecimal.ONE};
		// E.g. a today sum of 120 must become 180 and a count of 3 must become 4, while
		// yesterday's pair stays unchanged.
		for (int i = 0; i < FIGURES.length; i++) {
			assertEquals(before[i].add(added[i]), after[i]);
		}
		sameOnTheOldScreen(host, income);

		ranks = reopen(host, income, R.id.rl_all_worktime);
		BigDecimal[] ranksAfter = figures(host, ranks);
		// Walks the pairs: on the ranks screen the even slot shows clocks, equal to the income
		// screen's count at i+1, and the odd slot holds a number that may not grow after one more
		// clock.
		for (int i = 0; i < FIGURES.length; i += 2) {
			assertEquals(after[i + 1], ranksAfter[i]);
			assertEquals(ranksBefore[i].add(added[i + 1]), ranksAfter[i]);
			assertTrue(ranksAfter[i + 1].compareTo(ranksBefore[i + 1]) <= 0);
		}
		sameOnTheOldScreen(host, ranks);
	}
}
