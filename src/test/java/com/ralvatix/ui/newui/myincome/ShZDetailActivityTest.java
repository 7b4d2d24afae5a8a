/*
 * Records a 精油SPA 轮钟 note from the bills screen and checks today's bills, then the same bills
 * chosen by date pickers, then a deletion. Deleting the bill must remove its row, 90 from the
 * total and one from the count. Every wait watches the activity's jiShiNoteListBean being replaced
 * by a new object, then reads the name-money text of each row in list order.
 */
package com.ralvatix.ui.newui.myincome;

import static com.ralvatix.ui.newui.myincome.IncomeFlow.number;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;

/** The bills of a period or of chosen dates, with their total; a bill deleted. */
@RunWith(RobolectricTestRunner.class)
public class ShZDetailActivityTest {
	/**
	 * The row text the recorded note must show exactly, three spaces included, since indexOf
	 * compares whole strings.
	 */
	private static final String SPA = "精油SPA 轮钟   90.0元";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** Waits for the list's next answer; returns its rows' texts. */
	private static List<String> answer(AppHost host, ShZDetailActivity bills, Object shown) {
		long end = IncomeFlow.deadline();
		// Identity comparison: any newly assigned object ends the wait, even one with the same
		// rows.
		while (bills.jiShiNoteListBean == shown) {
			IncomeFlow.step(host, end);
		}
		ListView list = (ListView) bills.findViewById(R.id.ls_note_detail);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_note_name_money)).getText().toString());
		}
		return rows;
	}

	private static List<String> period(AppHost host, ShZDetailActivity bills, int position) {
		// The current list is captured before selecting, so an answer that arrives at once is
		// still seen as new.
		Object shown = bills.jiShiNoteListBean;
		((Spinner) bills.findViewById(R.id.spinner)).setSelection(position);
		return answer(host, bills, shown);
	}

	/** Picks a day in the date dialog that the view opens. */
	private static void pickDate(AppHost host, ShZDetailActivity bills, int id, Calendar day) {
		bills.findViewById(id).performClick();
		// 100 ms lets the dialog open; the latest dialog is taken as the date picker.
		host.run(100);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's months count from 0, as updateDate expects, so the month passes straight
		// through.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
	}

	@Test
	public void billsOfAPeriodOrOfDatesAndADeletedBillLeavesListAndTotal() {
		AppHost host = new AppHost();
		MyIncomeActivity income = IncomeFlow.open(host, R.id.rl_my_income, MyIncomeActivity.class);
		IncomeFlow.changed(host, income, R.id.tv_week_sum, "");
		income.findViewById(R.id.rl_select_week).performClick();
		ShZDetailActivity bills = host.runUntil(ShZDetailActivity.class, 5000);
		assertEquals("我的排行", text(bills, R.id.top_title));
		// The count must be filled before 记一笔 is opened.
		IncomeFlow.changed(host, bills, R.id.tv_count, "");
		bills.findViewById(R.id.btn_take_order).performClick();
		IncomeFlow.record(host, host.runUntil(TakeOrderActivity.class, 5000), "精油SPA", "轮钟");
		host.runUntil(ShZDetailActivity.class, 5000);

		List<String> today = period(host, bills, 0);
		// Today's total, count and the note's row index are kept for the date range and the
		// deletion checks.
		BigDecimal total = number(text(bills, R.id.tv_money_sum));
		BigDecimal count = number(text(bills, R.id.tv_count));
		int mine = today.indexOf(SPA);
		assertTrue(mine >= 0);

		// the same bills for the dates of today's business day (it begins at 10:00)
		Calendar day = Calendar.getInstance();
		// Ten hours back gives the date on which the current business day began: at 09:00 that is
		// yesterday, at 15:00 today.
		day.add(Calendar.HOUR_OF_DAY, -10);
		// Position 4 is expected to show the date range row.
		period(host, bills, 4);
		assertEquals(View.VISIBLE, bills.findViewById(R.id.rl_select_time).getVisibility());
		pickDate(host, bills, R.id.tv_select_time_from, day);
		pickDate(host, bills, R.id.tv_select_time_to, day);
		Object shown = bills.jiShiNoteListBean;
		bills.findViewById(R.id.btn_time_sure).performClick();
		// Same rows in the same order, and the same total.
		assertEquals(today, answer(host, bills, shown));
		assertEquals(total, number(text(bills, R.id.tv_money_sum)));

		// deleted from today's bills (the screen was opened for this week): today's list comes back without it
		period(host, bills, 0);
		ListView list = (ListView) bills.findViewById(R.id.ls_note_detail);
		// The index found earlier stays valid only because today's list was just fetched again in
		// the same order.
		list.getAdapter().getView(mine, null, list).findViewById(R.id.iv_del_note).performClick();
		shown = bills.jiShiNoteListBean;
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		List<String> left = answer(host, bills, shown);
		// Removing by index gives the expected list; the total must drop by the row's 90.
		today.remove(mine);
		assertEquals(today, left);
		assertEquals(total.subtract(new BigDecimal(90)), number(text(bills, R.id.tv_money_sum)));
		assertEquals(count.subtract(BigDecimal.ONE), number(text(bills, R.id.tv_count)));
	}
}
