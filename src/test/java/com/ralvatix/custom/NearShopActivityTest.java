/*
 * Drives the customer's shop search from the main screen's third tab into NearShopActivity and on
 * to a shop's page, checking what the lists show against the stub backend's shops. open() launches
 * the app as the customer and stores the AppHost in host, which names() then uses to wait, so each
 * test must call open() first. The second test follows the shop page's phone, address and
 * technician links into the clipboard, the map screen and the chat.
 */
package com.ralvatix.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.ralvatix.chat.ShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.BaiduMapActi;
import com.ralvatix.hx.chat.MyChatCopy;

/** The shops near the customer, by industry and by search, and a shop's page. */
@RunWith(RobolectricTestRunner.class)
public class NearShopActivityTest {
	/**
	 * Set by open() and used for waiting by names() and the tests; each test creates a new one.
	 */
	private AppHost host;

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * Sets the customer's guid before launch, then taps the third tab and its find_shop entry.
	 */
	private NearShopActivity open() {
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		host.run(500);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_shop).performClick();
		return host.runUntil(NearShopActivity.class, 5000);
	}

	/**
	 * Waits up to 50 steps of 50 ms for a first row, then reads the TextView with id name from
	 * each child. Only rows laid out as children are read, so a list still empty after the wait
	 * gives an empty result.
	 */
	private List<String> names(ListView list, int name) {
		for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
			host.run(50);
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(name)).getText().toString());
		}
		return names;
	}

	@Test
	public void nearShopsAreListedNearestFirstAndByIndustry() {
		NearShopActivity near = open();
		ListView list = (ListView) near.findViewById(R.id.shop_list);
		List<String> shops = names(list, R.id.yuzu_shop_name);
		// Rows come nearest first; the first shop is 0.05km away.
		assertEquals("[足道养生馆, 康乐足浴, 悦容按摩中心]", shops.toString());
		assertEquals("0.05km", ((TextView) list.getChildAt(0).findViewById(R.id.yuzu_shop_distance)).getText().toString());

		// The industry name opens a dialog with a list; the row at position 1 is picked, and the
		// same shop list is then refilled with one shop only.
		near.findViewById(R.id.main_business_name).performClick();
		ListView industries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_business_list);
		host.run(500);
		industries.performItemClick(industries.getChildAt(1), 1, 0);
		host.run(1000);
		assertEquals("按摩", ((TextView) near.findViewById(R.id.main_business_name)).getText().toString());
		assertEquals("[悦容按摩中心]", names(list, R.id.yuzu_shop_name).toString());
		// Tapping the remaining row opens ShopActivity titled with that shop's name.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShopActivity shop = host.runUntil(ShopActivity.class, 5000);
		assertEquals("悦容按摩中心", ((TextView) shop.findViewById(R.id.top_title)).getText().toString());
	}

	@Test
	public void searchFindsAShopWhosePageShowsPhotosTechniciansPhoneAndMap() {
		NearShopActivity near = open();
		// The search screen filters its found list by the typed text; only one shop matches.
		near.findViewById(R.id.near_shop_search).performClick();
		SearchActivity search = host.runUntil(SearchActivity.class, 5000);
		((TextView) search.findViewById(R.id.search_edit)).setText("足浴");
		ListView found = (ListView) search.findViewById(R.id.search_find_list);
		assertEquals("[康乐足浴]", names(found, R.id.search_shop_name).toString());
		found.performItemClick(found.getChildAt(0), 0, 0);

		ShopActivity shop = host.runUntil(ShopActivity.class, 5000);
		assertEquals("010-66020002", ((TextView) shop.findViewById(R.id.yuzu_phone)).getText().toString());
		GridView techs = (GridView) shop.findViewById(R.id.yuzu_shop_jishi);
		ViewPager photos = (ViewPager) shop.findViewById(R.id.shop_picture_page);
		// Waits up to 100 steps of 50 ms until the technician grid has an adapter and the photo
		// pager's first page has an image.
		for (int i = 0; i < 100 && (techs.getAdapter() == null || photos.getChildCount() == 0
				|| ((ImageView) photos.getChildAt(0)).getDrawable() == null); i++) {
			host.run(50);
		}
		// the photo may take the small screen's height: the technician is read from the grid's adapter
		View tech = techs.getAdapter().getView(0, null, techs);
		assertEquals("小雨", ((TextView) tech.findViewById(R.id.shop_jishi_name)).getText().toString());
		assertEquals(1, photos.getAdapter().getCount());

		// Tapping the phone row copies the number to the clipboard and shows a toast.
		shop.findViewById(R.id.yuzu_shop_phone).performClick();
		ClipboardManager clip = (ClipboardManager) shop.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("010-66020002", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("电话号码已经复制成功！", ShadowToast.getTextOfLatestToast());

		// The address opens the map screen. Its bmapView is read as a TextView whose text starts
		// with the address, a newline and the longitude and latitude; startsWith allows more text
		// to follow.
		shop.findViewById(R.id.yuzu_address).performClick();
		BaiduMapActi map = host.runUntil(BaiduMapActi.class, 5000);
		String shown = ((TextView) map.findViewById(R.id.bmapView)).getText().toString();
		assertTrue(shown, shown.startsWith("北京市西城区西单北大街120号\n116.3745, 39.9135"));
		// Finishing the map returns to the shop page so the grid tap below acts on it.
		map.finish();
		host.run(100);

		// tech is the row built from the adapter, not a child of the grid; the tap still opens the
		// chat with that technician.
		techs.performItemClick(tech, 0, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001003", chat.getIntent().getStringExtra("userId"));
	}
}
