/*
 * Signs in as a shop manager and opens the shop's fan list from the third tab. It checks the shown
 * count against the rows, then taps one fan to open a chat.
 */
package com.ralvatix.buzhang;

import static org.junit.Assert.assertEquals;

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
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.hx.chat.MyChatCopy;

/** The fans of a shop manager's shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopFansActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void shopFansAreListedAndATapOpensTheChatWithThatFan() {
		// 李店长, manager of 小芳's shop, which 老王 follows
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001007");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_shop_fans).performClick();
		ShopFansActivity fans = host.runUntil(ShopFansActivity.class, 5000);
		ListView list = (ListView) fans.findViewById(R.id.care_list);
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			host.run(50);
		}
		// The count label is compared with the number of rows laid out after up to about five
		// seconds of polling.
		assertEquals(String.valueOf(list.getChildCount()), ((TextView) fans.findViewById(R.id.cares_number)).getText().toString());
		// Holds the last row whose name matches; it stays -1 when none does.
		int wang = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("老王".equals(((TextView) list.getChildAt(i).findViewById(R.id.care_item_name)).getText().toString())) {
				wang = i;
			}
		}
		list.performItemClick(list.getChildAt(wang), wang, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		// The chat screen gets the fan's GUID, ending in 1005, as userId and the same member as
		// member_id 1005.
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001005", chat.getIntent().getStringExtra("userId"));
		assertEquals(1005, chat.getIntent().getIntExtra("member_id", 0));
	}
}
