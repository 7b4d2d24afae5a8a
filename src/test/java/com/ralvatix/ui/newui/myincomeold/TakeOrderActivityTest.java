/*
 * Walks through 记一笔 by hand rather than through IncomeFlow.record, because it checks the
 * add-project form and the time picker. A new project is added through NewProjectActivity, first
 * with an invalid price that must be refused, then picked. The test chooses 点钟, sets a time,
 * saves, and finds the bill on today's bills screen.
 */
package com.ralvatix.ui.newui.myincomeold;

import static com.ralvatix.ui.newui.myincome.IncomeFlow.changed;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.pick;
import static com.ralvatix.ui.newui.myincome.IncomeFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.ui.newui.myincome.IncomeFlow;
import com.ralvatix.ui.newui.myincome.MyIncomeActivity;
import com.ralvatix.ui.newui.myincome.ShZDetailActivity;

/** A technician records an order (记一笔) with a project she adds. */
@RunWith(RobolectricTestRunner.class)
public class TakeOrderActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void recordsAnOrderOfANewProjectAndTheBillsListIt() {
		AppHost host = new AppHost();
		MyIncomeActivity income = IncomeFlow.open(host, R.id.rl_my_income, MyIncomeActivity.class);
		income.findViewById(R.id.btn_take_order).performClick();
		TakeOrderActivity take = host.runUntil(TakeOrderActivity.class, 5000);
		changed(host, take, R.id.tv_work_class, "");
		// The label's object is kept because typesAgain compares by identity, so any newly set
		// text ends its wait, even one equal to this.
		CharSequence fetched = ((TextView) take.findViewById(R.id.tv_work_class)).getText();
		take.findViewById(R.id.rl_select_project_class).performClick();
		SelectProjectActivity select = host.runUntil(SelectProjectActivity.class, 5000);
		select.findViewById(R.id.btn_add_project).performClick();
		NewProjectActivity add = host.runUntil(NewProjectActivity.class, 5000);
		// Values match ids in order: name, price, time, commission; "1abc" is the price the form
		// must refuse.
		String[] fields = {"刮痧", "1abc", "45", "30.5"};
		int[] ids = {R.id.et_pro_name, R.id.et_pro_price, R.id.et_pro_time, R.id.et_pro_deduct};
		for (int i = 0; i < ids.length; i++) {
			((TextView) add.findViewById(ids[i])).setText(fields[i]);
		}
		add.findViewById(R.id.btn_sure).performClick();
		host.run(300);
		assertEquals("请输入正确的价格", ShadowToast.getTextOfLatestToast());
		// The refused form stays open, so only the price needs retyping.
		assertFalse(add.isFinishing());
		((TextView) add.findViewById(R.id.et_pro_price)).setText("88");
		add.findViewById(R.id.btn_sure).performClick();
		// Saving returns to the same select screen instance, which pick then reads.
		host.runUntil(SelectProjectActivity.class, 5000);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		pick(host, select, "刮痧");
		host.runUntil(TakeOrderActivity.class, 5000);
		assertEquals("刮痧", text(take, R.id.tv_you_project));
		// The commission shown is the one typed for the new project.
		assertEquals("30.5", text(take, R.id.tv_deduct));

		IncomeFlow.typesAgain(host, take, fetched);
		take.findViewById(R.id.rl_select_work_class).performClick();
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < types.getCount(); i++) {
			names.add(types.getItemAtPosition(i));
		}
		assertEquals("[轮钟, 点钟, 加钟]", names.toString());
		// Position 1 of the three types is 点钟.
		types.performItemClick(null, 1, 1);
		assertEquals("点钟", text(take, R.id.tv_work_class));

		// the time picker starts at the time shown, minute included
		int before = Calendar.getInstance().get(Calendar.MINUTE);
		// The minute is read before and after the tap, so the check holds if the clock passes a
		// minute in between.
		take.findViewById(R.id.rl_select_time2).performClick();
		int after = Calendar.getInstance().get(Calendar.MINUTE);
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) time.findViewById(R.id.time_picker);
		assertTrue(picker.getCurrentMinute() == before || picker.getCurrentMinute() == after);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		// The label is hour and minute without zero padding, e.g. 9:5.
		assertEquals(picker.getCurrentHour() + ":" + picker.getCurrentMinute(), text(take, R.id.tv_pro_time2));

		take.findViewById(R.id.btn_sure).performClick();
		host.runUntil(MyIncomeActivity.class, 5000);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		income.findViewById(R.id.ll_income_today).performClick();
		ShZDetailActivity bills = host.runUntil(ShZDetailActivity.class, 5000);
		ListView list = (ListView) bills.findViewById(R.id.ls_note_detail);
		// The count being filled is taken as the sign that the bills are listed.
		changed(host, bills, R.id.tv_count, "");
		boolean listed = false;
		for (int i = 0; i < list.getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_note_name_money);
			// Once a row matches the flag stays true; the expected text combines project, type and
			// the 30.5 commission.
			listed |= row.getText().toString().equals("刮痧 点钟   30.5元");
		}
		assertTrue(listed);
	}
}
