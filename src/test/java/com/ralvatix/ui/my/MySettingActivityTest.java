/*
 * Robolectric tests of the settings page and of the update check. The first test signs in as KNOWN
 * and turns message notices off and on. It proves each state by having noticed send a message over
 * the service's HTTP endpoint and looking for a status-bar notice, then it opens help and about.
 * The second test registers a new member, uses installed to change the reported version code, and
 * uses installer to wait for each update package handed to the installer. installer reads
 * host.others by index, so the order of the steps decides which index each hand-off gets.
 */
package com.ralvatix.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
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
import com.ralvatix.common.Common;
import com.ralvatix.common.SharedUtils;
import com.ralvatix.chat.RegInputNameActivity;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.score.zone.AboutUsActivity;
import com.ralvatix.web.WebHelpActivity;

/** The settings page (message notices, help, about) and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MySettingActivityTest {
	private static final String KNOWN = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** A peer writes; answers whether a status-bar notice came up for it. */
	private static boolean noticed(AppHost host, String peer) throws Exception {
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all notices first, so any notice counted afterwards comes from this message.
		notices.cancelAll();
		// Posts the message through the service's send action from the peer to KNOWN. The JSON
		// body carries the text and a chat_name attribute and is URL-encoded as UTF-8; opening and
		// closing the stream sends the request.
		new URL("http://service.example/im.aspx?action=send&from=" + peer + "&to=" + KNOWN + "&msg="
				+ URLEncoder.encode("{\"text\":\"在吗\",\"attrs\":{\"chat_name\":\"张三\"}}", "UTF-8")).openStream().close();
		// Steps until the peer's conversation holds a message, up to 100 steps of 50, then runs
		// 200 more so that a notice raised after the message arrives is still counted.
		int messages = EMChatManager.getInstance().getConversation(peer).getMsgCount();
		for (int i = 0; i < 100 && messages == 0; i++) {
			host.run(50);
			messages = EMChatManager.getInstance().getConversation(peer).getMsgCount();
		}
		host.run(200);
		return shadowOf(notices).size() > 0;
	}

	@Test
	public void settingsTurnNoticesOffAndOnAndOpenHelpAndAbout() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), KNOWN);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_page_to_setting).performClick();
		MySettingActivity setting = host.runUntil(MySettingActivity.class, 5000);
		CheckBox quiet = (CheckBox) setting.findViewById(R.id.my_page_msg_control);
		// The box starts unchecked; checking it makes SharedUtils.getMsgNotify(setting, 2) and the
		// app's flag read true, and then no notice comes up.
		assertFalse(quiet.isChecked());

		quiet.performClick();
		assertTrue(SharedUtils.getMsgNotify(setting, 2));
		assertTrue(App.getInstance().isNoMsgNotify());
		assertFalse(noticed(host, "peer-quiet"));

		quiet.performClick();
		assertFalse(SharedUtils.getMsgNotify(setting, 2));
		assertTrue(noticed(host, "peer-loud"));

		setting.findViewById(R.id.rl_help).performClick();
		WebHelpActivity help = host.runUntil(WebHelpActivity.class, 5000);
		// The help URL carries the member id encrypted with Common.encrypt, so the expected value
		// is built the same way rather than written out.
		assertEquals("http://mobile.service.example/help.html?memberdes=" + Common.encrypt(KNOWN, "ENCRYPTION_KEY"),
				help.getIntent().getStringExtra("url"));
		help.finish();
		host.runUntil(MySettingActivity.class, 5000).findViewById(R.id.about_us).performClick();
		host.runUntil(AboutUsActivity.class, 5000);
	}

	/** Sets the installed version, as an older or the current install has it. */
	private static void installed(int versionCode) {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the version code that the package manager reports for this app; the test sets 0
		// to be offered the current version and 1 for the beta step.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
	}

	/** Waits for the update package in the Downloads folder to be handed to the installer. */
	private static Intent installer(AppHost host, int from) {
		// Waits up to 200 steps of 50 until host.others holds more than from intents, then checks
		// the one at index from. It must be a view intent with the package-archive type, and its
		// file must sit in the public Downloads folder and be over 10000 bytes.
		for (int i = 0; i < 200 && host.others.size() <= from; i++) {
			host.run(50);
		}
		Intent install = host.others.get(from);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());
		assertTrue(apk.length() > 10000);
		return install;
	}

	@Test
	public void updateCheckFindsNoneOffersANewerOneAndForcesTheBetaDownloadsToTheInstaller() throws Exception {
		AppHost host = new AppHost().launch();
		RegInputNameActivity reg = host.runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_reg_name)).setText("小林");
		dialog.findViewById(R.id.dialog_reg_sure).performClick();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 30000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_page_about).performClick();
		AboutUsActivity about = host.runUntil(AboutUsActivity.class, 5000);

		// the installed version is the current one: nothing to offer
		Dialog shown = ShadowDialog.getLatestDialog();
		about.findViewById(R.id.about_us_update).performClick();
		host.run(1500);
		assertEquals(shown, ShadowDialog.getLatestDialog());

		// an older install is offered the current version; the download goes to the installer
		installed(0);
		about.findViewById(R.id.about_us_update).performClick();
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == shown; i++) {
			host.run(50);
		}
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("应用需要更新", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = installer(host, 0);
		NotificationManager notices = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the download notice's content intent must open the install screen and hand the
		// same package to the installer again, as index 1.
		shadowOf(notices).getNotification(R.id.notify_progress).contentIntent.send();
		host.run(300);
		assertTrue(host.shown.contains(com.ralvatix.download.InstallUpdateActivity.class));
		assertEquals(install.getData(), host.others.get(1).getData());

		// a member in the beta test must take the beta version
		installed(1);
		TextView beta = (TextView) about.findViewById(R.id.about_us_inside_update);
		beta.performClick();
		assertEquals("取消内测计划", beta.getText().toString());
		// Waits for the toast confirming the join before running the check.
		for (int i = 0; i < 100 && !"已加入内测计划".equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		about.findViewById(R.id.about_us_update).performClick();
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == offer; i++) {
			host.run(50);
		}
		Dialog forced = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(forced).isCancelable() || forced instanceof AlertDialog);
		forced.findViewById(R.id.dialog_sure).performClick();
		assertEquals("正在下载，请稍候...", ((TextView) forced.findViewById(R.id.dialog_message)).getText().toString());
		installer(host, 2);

		// the settings page's version label checks too, and downloads a forced version at once
		about.finish();
		main.findViewById(R.id.my_page_to_setting).performClick();
		// A long press on the version label runs the same check; because the update is forced, it
		// downloads straight to the installer as index 3, and no new dialog appears.
		host.runUntil(MySettingActivity.class, 5000).findViewById(R.id.version).performLongClick();
		installer(host, 3);
		assertEquals(forced, ShadowDialog.getLatestDialog());
	}
}
