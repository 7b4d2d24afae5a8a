/*
 * Drives the app as a shop manager through AppHost. The test removes a technician from the main
 * page's list and confirms the removal survives a fresh launch. It then signs in as that
 * technician to rejoin the shop, so the roster ends the way it began.
 */
package com.ralvatix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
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
import com.ralvatix.score.zone.InWhichShopActivity;

/** A shop manager's main page lists the shop's technicians and removes one. */
@RunWith(RobolectricTestRunner.class)
public class ShopJishiAdapterTest {
	private AppHost host = new AppHost();

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	private NearServiceActivity start(String member) {
		// The member string completes the GUID the app signs in with, which chooses the test
		// member.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-00000000" + member);
		return host.launch().runUntil(NearServiceActivity.class, 20000);
	}

	private List<String> technicians(NearServiceActivity main) {
		ListView list = (ListView) main.findViewById(R.id.jishi_list);
		// Polls up to 100 times 50 ms, about five seconds, for rows to appear; if the list is
		// still empty after that, the result is empty.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			host.run(50);
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.care_item_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void managerRemovesATechnicianFromTheShop() {
		// 赵店长 of 悦容按摩中心, where 莉莉 works
		NearServiceActivity main = start("1009");
		List<String> names = technicians(main);
		assertTrue(names.toString(), names.contains("莉莉"));
		ListView list = (ListView) main.findViewById(R.id.jishi_list);
		list.getChildAt(names.indexOf("莉莉")).findViewById(R.id.care_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		host.run(100);
		assertFalse(technicians(main).contains("莉莉"));
		// Gives the app a second to settle before the screen closes and a fresh launch reloads the
		// list.
		host.run(1000);
		main.finish();
		host.run(100);
		// A second launch as the same manager must list one row fewer, which shows that the
		// removal reached the backend and not only the adapter.
		assertEquals(names.size() - 1, technicians(start("1009")).size());

		// 莉莉 says she works there again (work number 12), so the shop is as it was
		host.top().finish();
		host.run(100);
		main = start("1004");
		main.startActivity(new Intent(main, InWhichShopActivity.class));
		InWhichShopActivity again = host.runUntil(InWhichShopActivity.class, 5000);
		host.run(1500);
		// The shop chooser opens as a popup window whose content is a ListView of shops; the row
		// is then clicked by its name.
		again.findViewById(R.id.in_shop_choose_spinner).performClick();
		ListView shops = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		host.run(100);
		for (int i = 0; i < shops.getChildCount(); i++) {
			if ("悦容按摩中心".equals(((TextView) shops.getChildAt(i).findViewById(R.id.shop_item_name)).getText().toString())) {
				shops.performItemClick(shops.getChildAt(i), i, 0);
			}
		}
		((TextView) again.findViewById(R.id.in_shop_worknumber)).setText("12");
		again.findViewById(R.id.in_shop_sure).performClick();
		host.run(1000);
		// The success toast confirms the technician is back at the shop with work number 12.
		assertEquals("更换店铺成功！", ShadowToast.getTextOfLatestToast());
	}
}
