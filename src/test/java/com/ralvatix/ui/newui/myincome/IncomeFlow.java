package com.ralvatix.ui.newui.myincome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.ui.newui.myincomeold.SelectProjectActivity;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;

/** The steps the income tests share: technician 小芳's my page, a note recorded on 记一笔, waiting for figures. */
public class IncomeFlow {
	/** Technician 小芳 (member 1001, shop 1), who has notes in the backend's data. */
	public static final String XIAOFANG = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	/** Starts the app as 小芳 and taps an entry of the my page. */
	public static <T extends Activity> T open(AppHost host, int entry, Class<T> screen) {
		Common.setGuid(RuntimeEnvironment.getApplication(), XIAOFANG);
		// The host is launched here, so callers pass one that is not yet launched.
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(entry).performClick();
		return host.runUntil(screen, 5000);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Ten seconds from now: how long a test waits for an answer. */
	public static long deadline() {
		// Wall-clock time, not app time, so a slow machine gets less app time in the same ten
		// seconds.
		return System.currentTimeMillis() + 10000;
	}

	/** Lets the app run a little while it is before the deadline. */
	public static void step(AppHost host, long deadline) {
		// Every wait loop using step() fails here rather than hanging.
		if (System.currentTimeMillis() > deadline) {
			throw new AssertionError("no answer in time");
		}
		host.run(50);
	}

	/** Runs the app until the view shows a text other than "" and before; returns it. */
	public static String changed(AppHost host, Activity screen, int id, String before) {
		long end = deadline();
		// An empty text counts as not yet loaded.
		while (text(screen, id).length() == 0 || text(screen, id).equals(before)) {
			step(host, end);
		}
		return text(screen, id);
	}

	/** Runs the app until 记一笔, back in view, has fetched the work types again: its label is set anew. */
	public static void typesAgain(AppHost host, TakeOrderActivity take, CharSequence before) {
		long end = deadline();
		// Compared by identity, not equals: the label counts as fetched again once it holds a new
		// CharSequence, even if the text is the same.
		while (((TextView) take.findViewById(R.id.tv_work_class)).getText() == before) {
			step(host, end);
		}
	}

	/** The number in a figure such as "128", "40元", "2钟", "第3名". */
	public static BigDecimal number(String figure) {
		// Keeps only digits and dots: "第3名" gives 3, "40元" gives 40. A figure with no digits, or
		// with two dots, throws NumberFormatException.
		return new BigDecimal(figure.replaceAll("[^0-9.]", ""));
	}

	/** On 记一笔: picks the project and the type by name and sends the note; returns its commission. */
	public static String record(AppHost host, TakeOrderActivity take, String project, String type) {
		changed(host, take, R.id.tv_work_class, "");
		// Held so typesAgain can tell when the types are fetched again after the project is
		// picked.
		CharSequence fetched = ((TextView) take.findViewById(R.id.tv_work_class)).getText();
		take.findViewById(R.id.rl_select_project_class).performClick();
		SelectProjectActivity select = host.runUntil(SelectProjectActivity.class, 5000);
		pick(host, select, project);
		host.runUntil(TakeOrderActivity.class, 5000);
		typesAgain(host, take, fetched);
		take.findViewById(R.id.rl_select_work_class).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// If no item matches, no item is clicked and the assertion below fails.
		for (int i = 0; i < types.getListView().getCount(); i++) {
			if (type.equals(types.getListView().getItemAtPosition(i))) {
				shadowOf(types).clickOnItem(i);
			}
		}
		assertEquals(type, text(take, R.id.tv_work_class));
		// Read before sending, because the screen finishes once the note is saved.
		String commission = text(take, R.id.tv_deduct);
		take.findViewById(R.id.btn_sure).performClick();
		long end = deadline();
		while (!take.isFinishing()) {
			step(host, end);
		}
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		return commission;
	}

	/** Taps the project of that name once the list shows it. */
	public static void pick(AppHost host, SelectProjectActivity select, String project) {
		GridView grid = (GridView) select.findViewById(R.id.gv_search_find_list);
		long end = deadline();
		while (true) {
			for (int i = 0; i < grid.getCount(); i++) {
				// Builds a fresh view for each position, so projects off screen are seen too. The
				// grid is rescanned until the project shows or the deadline passes.
				TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_project_name);
				if (project.equals(name.getText().toString())) {
					grid.performItemClick(null, i, i);
					return;
				}
			}
			step(host, end);
		}
	}
}
