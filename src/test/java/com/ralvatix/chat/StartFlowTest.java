/*
 * Robolectric tests of the app's start-up, each launching an AppHost and waiting for the
 * registration screen, the main screen or a dialog. Whether a guid is stored before launch decides
 * between the new-device path (registration or SMS login) and the known-member path, which goes
 * straight to the main screen with the backend's profile. Other tests make the backend refuse the
 * start, for a locked member or an install below the lowest version, and check that the main
 * screen is never shown. The last test checks the nearby list's order, the industry filter, the
 * tab pages and an incoming message. After each test the chat service is logged out.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.net.URLEncoder;

import android.app.Dialog;
import android.content.Context;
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
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.stub.BackendServer;

/** The app's start on a new and a known device, phone login, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	/** A customer of the backend's data file (member 1005, phone 13900001005). */
	private static final String KNOWN = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	@After
	public void signOut() {
		// Logged out so a session does not carry into the next test.
		EMChatManager.getInstance().logout();
	}

	private static String text(NearServiceActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void newDeviceRegistersWithANameAndTheMainScreenShowsIt() {
		// No guid is stored, so the app treats the device as new and shows registration.
		AppHost host = new AppHost().launch();
		RegInputNameActivity reg = host.runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView name = (TextView) dialog.findViewById(R.id.dialog_reg_name);
		// Both inputs are refused with the same toast and the dialog stays open; " 王 " has three
		// characters, so the check counts only the one non-space character.
		for (String refused : new String[] {"", " 王 "}) {
			name.setText(refused);
			dialog.findViewById(R.id.dialog_reg_sure).performClick();
			assertEquals("昵称长度需要大于1！", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		name.setText("小明");
		dialog.findViewById(R.id.dialog_reg_sure).performClick();

		// 30000 ms covers registering with the backend and the main screen's load.
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 30000);
		main.findViewById(R.id.main_tab4).performClick();
		assertEquals("小明", text(main, R.id.my_info_name));
		assertEquals("小明", App.getInstance().getUserInfo().getUserName());
	}

	@Test
	public void knownUserGoesStraightToTheMainScreenWithTheBackendsProfile() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), KNOWN);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		// An extra 500 ms so a late switch to registration would have shown up in host.shown.
		host.run(500);
		assertFalse(host.shown.contains(RegInputNameActivity.class));
		assertEquals("老王", text(main, R.id.my_info_name));
		// The score shown comes from the backend's profile of member 1005.
		assertEquals("260", text(main, R.id.my_scroce));
		// the chat service got the member's credential, which the backend calls then carry
		assertEquals(Common.encrypt(KNOWN, "ENCRYPTION_KEY"), App.getInstance().getDesString());

		// a later start reads the member from the device's cache, again without registration
		main.finish();
		// Lets the finish complete before the same host launches the app a second time.
		host.run(200);
		main = host.launch().runUntil(NearServiceActivity.class, 20000);
		assertEquals("老王", text(main, R.id.my_info_name));
		assertFalse(host.shown.contains(RegInputNameActivity.class));
	}

	@Test
	public void aLockedMemberWithoutCachedDataIsToldWhyOnTheStartScreen() {
		// A locked member with no cached data on the device.
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001006");
		AppHost host = new AppHost().launch();
		Dialog dialog = null;
		// Polls up to 200 × 50 ms for the first dialog the start screen shows.
		for (int i = 0; i < 200 && dialog == null; i++) {
			host.run(50);
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(dialog.isShowing());
		assertEquals("您的账号因违规已被锁定，请联系客服",
				((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		// The cancel button is hidden, so the dialog offers no way to go on to the main screen.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
		assertFalse(host.shown.contains(NearServiceActivity.class));
	}

	@Test
	public void anInstallBelowTheLowestVersionMustUpdateOnTheStartScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// versionCode 0 puts the install below the lowest version the backend accepts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Common.setGuid(app, KNOWN);
		AppHost host = new AppHost().launch();
		Dialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			host.run(50);
			dialog = ShadowDialog.getLatestDialog();
		}
		assertEquals("应用需要更新才能使用", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_sure).performClick();
		// host.others collects intents aimed outside the app; confirming the update starts one
		// typed as an APK package.
		for (int i = 0; i < 200 && host.others.isEmpty(); i++) {
			host.run(50);
		}
		assertEquals("application/vnd.android.package-archive", host.others.get(0).getType());
		assertFalse(host.shown.contains(NearServiceActivity.class));
	}

	@Test
	public void loginByPhoneAndSmsCodeTakesThatAccountsGuid() {
		AppHost host = new AppHost().launch();
		RegInputNameActivity reg = host.runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		// The old-account button on the registration dialog leads to SMS login.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reg_old).performClick();
		LoginActivity login = host.runUntil(LoginActivity.class, 5000);
		TextView phone = (TextView) login.findViewById(R.id.auth_phone);
		phone.setText("13900001005");
		shadowOf(login).setCurrentFocus(phone);
		login.findViewById(R.id.get_auth_code).performClick();
		String code = null;
		// The stub records the code it sent to the phone; the test polls up to 5 s for it.
		for (int i = 0; i < 100 && code == null; i++) {
			host.run(50);
			code = BackendServer.smsCode("13900001005");
		}
		TextView input = (TextView) login.findViewById(R.id.auth_verify_code);
		// Appending "0" makes a wrong code, refused with a toast whose text ends in a space.
		input.setText(code + "0");
		login.findViewById(R.id.auth_sure).performClick();
		assertEquals("请输入正确的验证码！ ", ShadowToast.getTextOfLatestToast());

		input.setText(code);
		login.findViewById(R.id.auth_sure).performClick();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 30000);
		// The login replaces the device's guid with the account's, here member 1005's.
		assertEquals(KNOWN, Common.getGuid(main));
		assertEquals("老王", App.getInstance().getUserInfo().getUserName());
		// the code's minute of countdown does not hold up the main screen's own fetch: the list the
		// registration screen fetched is replaced
		ListView near = (ListView) main.findViewById(R.id.jishi_list);
		// The first technician from the list fetched during registration; the loop waits until the
		// main list holds a different object, checked by identity.
		Object kept = App.getInstance().getFirstData().getJishis().get(0);
		for (int i = 0; i < 100 && near.getAdapter().getItem(0) == kept; i++) {
			host.run(50);
		}
		assertNotSame(kept, near.getAdapter().getItem(0));
	}

	@Test
	public void mainScreenListsTheNearbyTechniciansAndEachTabShowsItsPage() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), KNOWN);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		ListView list = (ListView) main.findViewById(R.id.jishi_list);
		// Waits up to 5 s for at least four technicians.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 4; i++) {
			host.run(50);
		}
		// Expected nearest-first order of the first four rows.
		String[] nearest = {"小芳", "阿杰", "小雨", "莉莉"};
		// technicians that other tests certify are farther away
		assertTrue(list.getAdapter().getCount() >= nearest.length);
		for (int i = 0; i < nearest.length; i++) {
			assertEquals(nearest[i], ((JishiInfo) list.getAdapter().getItem(i)).getJishiName());
		}
		// an industry chosen: only the technicians of its shops (莉莉's shop is the one for 按摩)
		main.findViewById(R.id.main_business_name).performClick();
		ListView industries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_business_list);
		host.run(300);
		// Row 1 of the industry dialog is 按摩, as the label check below confirms.
		industries.performItemClick(industries.getChildAt(1), 1, 0);
		for (int i = 0; i < 100 && !"莉莉".equals(((JishiInfo) list.getAdapter().getItem(0)).getJishiName()); i++) {
			host.run(50);
		}
		assertEquals("按摩", text(main, R.id.main_business_name));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String shop = ((JishiInfo) list.getAdapter().getItem(i)).getShopName();
			// No row may belong to either of the two other shops.
			assertFalse(shop, shop.equals("足道养生馆") || shop.equals("康乐足浴"));
		}

		int[] tabs = {R.id.main_tab2, R.id.main_tab3, R.id.main_tab4, R.id.main_tab1};
		int[] pages = {R.id.main_msg_list, R.id.find_leida, R.id.my_info_name, R.id.jishi_list};
		// Tabs and pages match by index: each click shows exactly its own page; tab1 comes last so
		// the list is visible again.
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			for (int page : pages) {
				assertEquals(page == pages[i], main.findViewById(page).isShown());
			}
		}
		assertEquals(View.VISIBLE, list.getVisibility());

		// a peer writes: the message page lists the conversation under the peer's name, unread
		new URL("http://service.example/im.aspx?action=send&from=peer-6&to=" + KNOWN + "&msg="
				+ URLEncoder.encode("{\"text\":\"你好\",\"attrs\":{\"chat_name\":\"张三\"}}", "UTF-8")).openStream().close();
		// The stub's send action delivers a message from peer-6 to this member; the chat_name
		// attribute gives the name the message page shows.
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		for (int i = 0; i < 100 && messages.getAdapter().getCount() == 0; i++) {
			host.run(50);
		}
		main.findViewById(R.id.main_tab2).performClick();
		host.run(100);
		View row = messages.getChildAt(0);
		assertEquals("张三", ((TextView) row.findViewById(R.id.jishi_item_name)).getText().toString());
		assertEquals("你好", ((TextView) row.findViewById(R.id.jishi_state)).getText().toString());
		// The unread counter counts that one message.
		assertEquals("1", text(main, R.id.message_come_number));
		main.findViewById(R.id.main_tab1).performClick();

		// Row 0 is now 莉莉, whose guid ends in 1004.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		// 莉莉, the nearest of the industry chosen
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001004", chat.getIntent().getStringExtra("userId"));
	}
}
