/*
 * Runs as a technician and opens the request square from the main screen's third tab, then waits
 * for two requests. It checks that one row shows as closed and the other as open with name and
 * distance. A tap on the open row then leads to the chat with that customer, whose id and name
 * travel in the intent.
 */
package com.ralvatix.custom;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.MyChatCopy;

/** Customers' requests near the technician. */
@RunWith(RobolectricTestRunner.class)
public class NeedSquareActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void requestsNearbyAreListedAndATapOpensTheChatWithTheCustomer() {
		// The technician's guid is set before launch so the app signs in as that member.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001001");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		host.run(500);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_guest).performClick();
		NeedSquareActivity square = host.runUntil(NeedSquareActivity.class, 5000);
		ListView list = (ListView) square.findViewById(R.id.need_list);
		// Waits up to 100 steps of 50 ms until two rows are laid out.
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			host.run(50);
		}
		// the nearer one has timed out
		View closed = list.getChildAt(0), open = list.getChildAt(1);
		// The timed-out row shows wants_closed, and the open one shows wants_get.
		assertEquals(View.VISIBLE, closed.findViewById(R.id.wants_closed).getVisibility());
		assertEquals(View.VISIBLE, open.findViewById(R.id.wants_get).getVisibility());
		assertEquals("老王", ((TextView) open.findViewById(R.id.main_msg_wants_name)).getText().toString());
		assertEquals("相距0.6km", ((TextView) open.findViewById(R.id.main_msg_wants_info)).getText().toString());

		// Position 1 is the second, still open row.
		list.performItemClick(open, 1, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001005", chat.getIntent().getStringExtra("userId"));
		assertEquals("老王", chat.getIntent().getStringExtra("chat_name"));
	}
}
