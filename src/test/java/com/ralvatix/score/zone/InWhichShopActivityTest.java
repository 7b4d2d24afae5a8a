/*
 * Exercises the shop chooser for a technician reached through PhotoWallTest.open. open clicks the
 * settings' shop row and waits until the spinner no longer shows its placeholder. choose opens the
 * popup list and clicks the row whose name matches. The test first picks a shop whose work number
 * 08 is taken and expects a refusal with the screen left open. It then picks the current shop with
 * an empty number and expects the screen to close and the app's shop name to match. Last, it adds
 * an unlisted shop through the add dialog and finds it listed on the next open.
 */
package com.ralvatix.score.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;

/** A technician says which shop she is in, or adds one that is not listed. */
@RunWith(RobolectricTestRunner.class)
public class InWhichShopActivityTest {
	private AppHost host;
	private PersonSettingActivity person;

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** Opens the screen from the personal settings' shop row; waits for the nearest shop. */
	private InWhichShopActivity open() {
		person.findViewById(R.id.ps_choose_shop).performClick();
		InWhichShopActivity screen = host.runUntil(InWhichShopActivity.class, 5000);
		TextView spinner = (TextView) screen.findViewById(R.id.in_shop_choose_spinner);
		// The placeholder text stays until the nearest shop has loaded; the loop waits up to 5 s.
		for (int i = 0; i < 100 && "选择门店".equals(spinner.getText().toString()); i++) {
			host.run(50);
		}
		return screen;
	}

	private static String spinner(InWhichShopActivity screen) {
		return ((TextView) screen.findViewById(R.id.in_shop_choose_spinner)).getText().toString();
	}

	/** Opens the list of shops and taps the one of that name; false when it is not listed. */
	private boolean choose(InWhichShopActivity screen, String shop) {
		screen.findViewById(R.id.in_shop_choose_spinner).performClick();
		// Takes the popup the application showed most recently; its content view must be a
		// ListView.
		ListView shops = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		host.run(100);
		// Only rows that have views are searched, so a shop scrolled out of the list makes this
		// return false.
		for (int i = 0; i < shops.getChildCount(); i++) {
			if (shop.equals(((TextView) shops.getChildAt(i).findViewById(R.id.shop_item_name)).getText().toString())) {
				shops.performItemClick(shops.getChildAt(i), i, 0);
				return true;
			}
		}
		return false;
	}

	@Test
	public void technicianChoosesHerShopOrAddsOneNotListed() {
		// 莉莉, technician number 21 of 悦容按摩中心 (the third nearest shop)
		host = new AppHost();
		person = PhotoWallTest.open(host, "5f2b8c1e-4a7d-4e19-9b3c-000000001004");
		assertEquals("悦容按摩中心", ((TextView) person.findViewById(R.id.ps_in_which_shop)).getText().toString());
		InWhichShopActivity screen = open();
		assertTrue(choose(screen, "足道养生馆"));
		TextView number = (TextView) screen.findViewById(R.id.in_shop_worknumber);
		number.setText("08");
		screen.findViewById(R.id.in_shop_sure).performClick();
		host.run(1000);
		assertEquals("足道养生馆的08号已有技师认证", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		assertTrue(choose(screen, "悦容按摩中心"));
		assertEquals("悦容按摩中心", spinner(screen));
		// An empty work number is accepted for this change.
		number.setText("");
		screen.findViewById(R.id.in_shop_sure).performClick();
		host.run(1000);
		assertEquals("更换店铺成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("悦容按摩中心", App.getInstance().getUserInfo().getShopName());

		host.run(100);
		screen = open();
		screen.findViewById(R.id.in_shop_not_exist).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.input_shop_name)).setText("街角足疗");
		((TextView) add.findViewById(R.id.input_shop_phone)).setText("010-61110000");
		host.run(500);
		((TextView) add.findViewById(R.id.input_shop_address)).setText("北京市东城区东四北大街9号");
		add.findViewById(R.id.input_shop_sure).performClick();
		// The screen finishes on the tap itself; the success toast comes only after the following
		// 1000 ms step.
		assertTrue(screen.isFinishing());
		host.run(1000);
		assertEquals("店铺添加成功!", ShadowToast.getTextOfLatestToast());
		// now it is listed
		assertTrue(choose(open(), "街角足疗"));
	}
}
