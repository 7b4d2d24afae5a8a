/*
 * Drives the certification screens through AppHost in three cases: a fully checked technician's
 * certification page and star-level links, a new member certifying at a listed shop, and a work
 * number clash resolved by adding a new shop. The elsewhere helper moves the device's last known
 * position after AppHost has set its own. newMember registers a fresh member from the launcher.
 * Shop lists fill only after the backend replies, so the tests poll AppHost until rows appear.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import com.qd.recorder.FFmpegRecorderActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.chat.service.HeartService;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.UserInfo;
import com.ralvatix.score.zone.AddNewShopActivity;
import com.ralvatix.score.zone.AuthShopActivity;
import com.ralvatix.ui.tools.AuthHelpActivity;
import com.ralvatix.web.WebHelpActivity;
import com.ralvatix.view.StarView;

/** The certification screen, certifying at a shop, the star-level page. */
@RunWith(RobolectricTestRunner.class)
public class CertificationTest {
	/** 小芳, a technician of shop 1 with every check passed. */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A finger's tap on the view. */
	static void tap(View view) {
		// Both events share one down time, and the up event follows 50 ms later at the same point
		// (5, 5), so the view sees a short tap. A view that handles touch in onTouchEvent receives
		// this, while performClick would bypass it.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void myPagesCertificationShowsTheStarLevelAndTheChecksAndTheStarsOpenTheStarLevelPage() {
		Common.setGuid(RuntimeEnvironment.getApplication(), TECH);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_page_auth_arrow).performClick();
		RegisterActivity register = host.runUntil(RegisterActivity.class, 5000);
		StarView stars = (StarView) register.findViewById(R.id.auth_star);
		// Three is the level the backend gives this technician, and a tolerance of 0 requires an
		// exact match.
		assertEquals(3f, stars.getStarScore(), 0f);
		assertEquals("提升星级", text(register, R.id.auth_start));
		assertEquals("13800001001", text(register, R.id.auth_phone_state));
		assertEquals("足道养生馆   08号", text(register, R.id.auth_shop_state));
		assertEquals(register.getString(R.string.authed), text(register, R.id.auth_photo_state));
		assertEquals(register.getString(R.string.authed), text(register, R.id.auth_video_state));

		tap(stars);
		// Tapping the stars opens the web help screen, with the level page's address in its url
		// extra.
		assertEquals("http://mobile.service.example/techLevel.html", host.runUntil(WebHelpActivity.class, 5000).getIntent().getStringExtra("url"));
		// the shown level stays what the backend gave
		assertEquals(3f, stars.getStarScore(), 0f);
		// Closes the web screen and lets the stack bring the certification screen back, then
		// closes that too so the main screen returns.
		host.top().finish();
		host.run(100);
		register.finish();
		host.runUntil(NearServiceActivity.class, 5000).findViewById(R.id.my_page_auth_star).performClick();
		assertEquals("星级说明", text(host.runUntil(AuthHelpActivity.class, 5000), R.id.top_title));
	}

	/** The device in another city, so the technicians certified here are not the nearest ones. */
	private static AppHost elsewhere() {
		// The constructor places the device at its own spot, so setting the position afterwards
		// makes the new one the position the app reads.
		AppHost host = new AppHost();
		Location there = new Location(LocationManager.GPS_PROVIDER);
		there.setLongitude(121.4737);
		there.setLatitude(31.2304);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, there);
		return host;
	}

	/** A new member, registered on this device under that name, on the main screen's my page. */
	static NearServiceActivity newMember(AppHost host, String name) {
		// runUntil fails if the launcher does not reach the name input screen within 20 seconds.
		RegInputNameActivity reg = host.launch().runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_reg_name)).setText(name);
		dialog.findViewById(R.id.dialog_reg_sure).performClick();
		// Waits up to 30 seconds for registration to reach the main screen.
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 30000);
		main.findViewById(R.id.main_tab4).performClick();
		return main;
	}

	@Test
	public void aCustomerCertifiesAtANearbyShopWithAWorkNumberAndBecomesItsTechnician() {
		AppHost host = elsewhere();
		NearServiceActivity main = newMember(host, "小美");
		main.findViewById(R.id.my_page_choose_user).performClick();
		JiShiRegActivity reg = host.runUntil(JiShiRegActivity.class, 5000);
		reg.findViewById(R.id.jishi_reg_next).performClick();
		// Tapping next before a shop is chosen only shows a toast.
		assertEquals("你还没选择店铺，请稍候。。。", ShadowToast.getTextOfLatestToast());

		reg.findViewById(R.id.auth_hangye).performClick();
		ListView industries = (ListView) reg.findViewById(R.id.auth_hangye_list);
		host.run(100);
		// The first row of the industry list, 足疗, decides which shops the next screen lists.
		industries.performItemClick(industries.getChildAt(0), 0, 0);
		assertEquals("足疗", text(reg, R.id.auth_hangye_choose));
		reg.findViewById(R.id.jishi_in_this).performClick();
		AuthShopActivity shops = host.runUntil(AuthShopActivity.class, 5000);
		ListView list = (ListView) shops.findViewById(R.id.shop_list);
		// Polls up to 100 times 50 ms, about five seconds, because the shops arrive after the
		// screen opens.
		for (int i = 0; i < 100 && list.getCount() < 4; i++) {
			host.run(50);
		}
		// the header row, the two shops of that industry, nearest first, the footer row
		assertEquals(4, list.getCount());
		View first = list.getChildAt(1);
		assertEquals("足道养生馆", ((TextView) first.findViewById(R.id.auth_shop_item_name)).getText().toString());
		list.performItemClick(first, 1, 0);
		host.runUntil(JiShiRegActivity.class, 5000);
		assertEquals("足道养生馆", text(reg, R.id.auth_shop_name));

		reg.findViewById(R.id.jishi_reg_next).performClick();
		assertEquals("请输入工号！", ShadowToast.getTextOfLatestToast());
		((TextView) reg.findViewById(R.id.work_number)).setText("66");
		reg.findViewById(R.id.jishi_reg_next).performClick();
		Intent service;
		// Reads the started-service queue until the heartbeat service shows up. If the queue
		// empties first, the null intent throws, so the test fails when that service never starts.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!HeartService.class.getName().equals(service.getComponent().getClassName()));
		for (int i = 0; i < 100 && !reg.isFinishing(); i++) {
			host.run(50);
		}
		assertEquals("已提交认证，等到审核！", ShadowToast.getTextOfLatestToast());
		// The app's in-memory user now holds technician type, shop 1 and work number 66.
		UserInfo user = App.getInstance().getUserInfo();
		assertEquals(UserInfo.JISHI, user.getUserType());
		assertEquals(1, user.getShopID());
		assertEquals("66", user.getWorkID());
		// the backend has the new technician, waiting for the shop's check
		UserInfo backend = NearServiceActivity.getUserInfo(Common.getMemberString());
		assertEquals(UserInfo.JISHI, backend.getUserType());
		assertEquals(1, backend.getShopID());
		assertEquals(1, backend.getShopVerify());
		// the my page now shows the technician's entries; from here the video recording follows
		assertTrue(main.findViewById(R.id.my_page_auth_star).getVisibility() == View.VISIBLE);
		// shown lists every screen ever pushed, so the recorder screen counts even if it has
		// already closed.
		assertTrue(host.shown.contains(FFmpegRecorderActivity.class));
	}

	/** Picks the listed shop of that name, or adds a new shop of that name when it is not listed. */
	private static void chooseShop(AppHost host, JiShiRegActivity reg, String name) {
		reg.findViewById(R.id.jishi_in_this).performClick();
		AuthShopActivity shops = host.runUntil(AuthShopActivity.class, 5000);
		ListView list = (ListView) shops.findViewById(R.id.shop_list);
		// Three rows (header, at least one shop and footer) is the fewest that signals the list
		// has loaded; the wait is about five seconds at most.
		for (int i = 0; i < 100 && list.getCount() < 3; i++) {
			host.run(50);
		}
		// Row 0 and the last child are the header and footer, so only the rows between them are
		// compared by name.
		for (int row = 1; row < list.getChildCount() - 1; row++) {
			if (name.equals(((TextView) list.getChildAt(row).findViewById(R.id.auth_shop_item_name)).getText().toString())) {
				list.performItemClick(list.getChildAt(row), row, 0);
				host.runUntil(JiShiRegActivity.class, 5000);
				return;
			}
		}
		// Reached only when no shop row matched; the add screen then returns to the registration
		// screen.
		shops.findViewById(R.id.auth_choose_new).performClick();
		AddNewShopActivity add = host.runUntil(AddNewShopActivity.class, 5000);
		host.run(300);
		((TextView) add.findViewById(R.id.input_shop_name)).setText(name);
		((TextView) add.findViewById(R.id.input_shop_address)).setText("上海市黄浦区南京东路1号");
		((TextView) add.findViewById(R.id.input_shop_phone)).setText("021-12345678");
		add.findViewById(R.id.input_shop_sure).performClick();
		host.runUntil(JiShiRegActivity.class, 5000);
	}

	@Test
	public void aWorkNumberTakenAtTheShopIsRefusedWithTheBackendsMessageAShopAddedOnTheSpotTakesIt() {
		AppHost host = elsewhere();
		NearServiceActivity main = newMember(host, "小丽");
		main.findViewById(R.id.my_page_choose_user).performClick();
		JiShiRegActivity reg = host.runUntil(JiShiRegActivity.class, 5000);
		chooseShop(host, reg, "足道养生馆");
		((TextView) reg.findViewById(R.id.work_number)).setText("08");
		// Work number 08 is already taken at that shop, so the backend refuses it.
		reg.findViewById(R.id.jishi_reg_next).performClick();
		// Waits up to about five seconds for the failure toast; showedToast below checks an
		// earlier toast that carries the backend's own message.
		for (int i = 0; i < 100 && !"更换身份失败！".equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertTrue(ShadowToast.showedToast("足道养生馆的08号已有技师认证"));
		assertEquals(UserInfo.CUSTOMER, App.getInstance().getUserInfo().getUserType());

		chooseShop(host, reg, "小丽的新店");
		// The shop added on the spot becomes the chosen one, and the work number 08 is still in
		// its field.
		assertEquals("店铺添加成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("小丽的新店", text(reg, R.id.auth_shop_name));
		reg.findViewById(R.id.jishi_reg_next).performClick();
		for (int i = 0; i < 100 && !reg.isFinishing(); i++) {
			host.run(50);
		}
		UserInfo backend = NearServiceActivity.getUserInfo(Common.getMemberString());
		assertEquals(UserInfo.JISHI, backend.getUserType());
		assertEquals(App.getInstance().getUserInfo().getShopID(), backend.getShopID());
		// The new shop gets an id above 3, and the same id is held locally and by the backend.
		assertTrue(backend.getShopID() > 3);
	}
}
