/*
 * Opens the rank list from the clock-ranks summary, records a 轮钟 note and checks the list's counts
 * and ranks. It then compares this week's rows with the old rank screen, and finally opens the
 * earliest 上钟排行 screen from the old summary. Rows are read into a map keyed by their type text,
 * kept in list order. Waits for a new answer by watching the activity's bean list field being
 * replaced.
 */
package com.ralvatix.ui.newui.myincome;

import static com.ralvatix.ui.newui.myincome.IncomeFlow.changed;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.number;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.ui.newui.myincomeold.MyRankActivity;
import com.ralvatix.ui.newui.myincomeold.ShZPHActivity;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;

/** Shop, city and national ranks per period and note type, on the new and the old screens. */
@RunWith(RobolectricTestRunner.class)
public class MyRankNewActivityTest {
	/**
	 * Column order in each list row: count, then shop, city and national rank; OLD uses the same
	 * order per row.
	 */
	private static final int[] ROW = {R.id.tv_sz_count, R.id.tv_shop_rank, R.id.tv_city_rank, R.id.tv_qg_rank};
	/** MyRankActivity's views of 上钟, 轮钟, 点钟, 加钟: count, shop, city, national rank. */
	private static final int[][] OLD = {
			{R.id.tv_zzs_count, R.id.tv_zzs_shop_rank, R.id.tv_zzs_city_rank, R.id.tv_zzs_qg_rank},
			{R.id.tv_lzs_count, R.id.tv_lzs_shop_rank, R.id.tv_lzs_city_rank, R.id.tv_lzs_qg_rank},
			{R.id.tv_dzs_count, R.id.tv_dzs_shop_rank, R.id.tv_dzs_city_rank, R.id.tv_dzs_qg_rank},
			{R.id.tv_jzs_count, R.id.tv_jzs_shop_rank, R.id.tv_jzs_city_rank, R.id.tv_jzs_qg_rank}};

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** The list's rows by type: count, shop, city and national rank texts. */
	private static Map<String, String[]> rows(AppHost host, MyRankNewActivity rank) {
		// Waits only until the list has rows at all; callers that need a refreshed list call
		// period first.
		ListView list = (ListView) rank.findViewById(R.id.lv_myrank);
		long end = IncomeFlow.deadline();
		while (list.getAdapter().getCount() == 0) {
			IncomeFlow.step(host, end);
		}
		Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String[] texts = new String[ROW.length];
			for (int j = 0; j < ROW.length; j++) {
				texts[j] = ((TextView) row.findViewById(ROW[j])).getText().toString();
			}
			// LinkedHashMap keeps list order, which the key-order assertion and the OLD index
			// mapping both rely on; a repeated type text would overwrite the earlier row.
			rows.put(((TextView) row.findViewById(R.id.tv_sz_type)).getText().toString(), texts);
		}
		return rows;
	}

	/** Chooses a period in the spinner and waits for its answer. */
	private static void period(AppHost host, MyRankNewActivity rank, int position) {
		// The wait compares identity, so any new list object ends it, even one equal to the old.
		// Android reports no selection of the position already chosen, so the position passed must
		// differ from the current one or step throws its AssertionError after ten seconds.
		Object shown = rank.userRankNewBeanList;
		((Spinner) rank.findViewById(R.id.spinner)).setSelection(position);
		long end = IncomeFlow.deadline();
		while (rank.userRankNewBeanList == shown) {
			IncomeFlow.step(host, end);
		}
	}

	@Test
	public void ranksCountEachTypeAndAgreeOnEveryScreen() {
		AppHost host = new AppHost();
		MyIncomeActivity ranks = IncomeFlow.open(host, R.id.rl_all_worktime, MyIncomeActivity.class);
		// The summary's figures must be in before its today block is tapped.
		changed(host, ranks, R.id.tv_today_sum, "");
		ranks.findViewById(R.id.ll_income_today).performClick();
		MyRankNewActivity rank = host.runUntil(MyRankNewActivity.class, 5000);
		assertEquals("我的排行", text(rank, R.id.top_title));
		Map<String, String[]> before = rows(host, rank);
		assertEquals(Arrays.asList("上钟数", "轮钟数", "点钟数", "加钟数"), Arrays.asList(before.keySet().toArray()));

		rank.findViewById(R.id.btn_take_order).performClick();
		IncomeFlow.record(host, host.runUntil(TakeOrderActivity.class, 5000), "足疗", "轮钟");
		host.runUntil(MyRankNewActivity.class, 5000);
		// Selecting 1 and then 0 forces position 0 to be fetched again after the note, which
		// selecting 0 directly would not.
		period(host, rank, 1);
		period(host, rank, 0);
		Map<String, String[]> after = rows(host, rank);
		for (String type : new String[] {"上钟数", "轮钟数"}) {
			// The count rises by one, e.g. "12" becomes "13", for both the total and the 轮钟 row.
			assertEquals(number(before.get(type)[0]).add(number("1")), number(after.get(type)[0]));
			for (int j = 1; j < ROW.length; j++) {
				// Each rank may stay or fall in number, never rise.
				assertTrue(number(after.get(type)[j]).compareTo(number(before.get(type)[j])) <= 0);
			}
		}
		// The note was 轮钟, so the 点钟 row must match text for text.
		assertEquals(Arrays.asList(before.get("点钟数")), Arrays.asList(after.get("点钟数")));
		assertTrue(after.get("上钟数")[2].startsWith("北京市排名"));

		// the old rank screen, for this week, from the old summary opened by its Intent
		period(host, rank, 2);
		Map<String, String[]> week = rows(host, rank);
		rank.finish();
		MyIncomeActivity ranksAgain = host.runUntil(MyIncomeActivity.class, 5000);
		ranksAgain.startActivity(new Intent(ranksAgain, com.ralvatix.ui.newui.myincomeold.MyIncomeActivity.class).putExtra("comeFrom", 2));
		Activity old = host.runUntil(com.ralvatix.ui.newui.myincomeold.MyIncomeActivity.class, 5000);
		changed(host, old, R.id.tv_week_sum, "");
		old.findViewById(R.id.rl_select_week).performClick();
		MyRankActivity oldRank = host.runUntil(MyRankActivity.class, 5000);
		// The last of the sixteen views is awaited as the sign that the old screen is filled.
		changed(host, oldRank, R.id.tv_jzs_qg_rank, "");
		assertEquals("我的排行", text(oldRank, R.id.top_title));
		// The i-th key is matched to OLD[i]: the first key, 上钟数, against the zzs views, and so on.
		String[] types = week.keySet().toArray(new String[0]);
		for (int i = 0; i < OLD.length; i++) {
			for (int j = 0; j < ROW.length; j++) {
				assertEquals(week.get(types[i])[j], text(oldRank, OLD[i][j]));
			}
		}

		// the earliest 上钟排行 screen shows the summary's figures and opens the same ranks
		oldRank.finish();
		host.runUntil(com.ralvatix.ui.newui.myincomeold.MyIncomeActivity.class, 5000).startActivity(new Intent(old, ShZPHActivity.class));
		ShZPHActivity ph = host.runUntil(ShZPHActivity.class, 5000);
		changed(host, ph, R.id.tv_month_count, "");
		assertEquals("上钟排行", text(ph, R.id.top_title));
		// Only four of the summary's figures are compared with the old summary.
		for (int id : new int[] {R.id.tv_today_sum, R.id.tv_today_count, R.id.tv_week_sum, R.id.tv_month_count}) {
			assertEquals(text(old, id), text(ph, id));
		}
		ph.findViewById(R.id.rl_select_week).performClick();
		oldRank = host.runUntil(MyRankActivity.class, 5000);
		changed(host, oldRank, R.id.tv_zzs_count, "");
		// Only the 上钟 count of this week is checked on the ranks opened from here.
		assertEquals(week.get("上钟数")[0], text(oldRank, R.id.tv_zzs_count));
	}
}
