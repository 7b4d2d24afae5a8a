/*
 * Exercises the gesture password reached from the personal settings' account protection row. draw
 * turns dot indexes into touch events at the dots' computed centres. The pattern is stored as its
 * dot digits in the file that password names. unlock seeds that file so the row opens the check
 * screen, and phoneCheck runs the forgotten-password flow up to entering the texted code. The
 * three tests cover creating and checking a pattern, binding a phone to reach a new password, and
 * switching to another account already tied to the phone.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import com.ralvatix.data.UserInfo;
import com.ralvatix.score.zone.AuthPhoneActivity;
import com.ralvatix.score.zone.PersonSettingActivity;
import com.ralvatix.score.zone.PhotoWallTest;
import com.ralvatix.stub.BackendServer;
import com.ralvatix.view.PointPwdView;

/** The gesture password from the personal settings, and the phone check that replaces a forgotten one. */
@RunWith(RobolectricTestRunner.class)
public class HandPwdTest {
	/** Technicians: 小芳, 阿杰, 小雨. */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001", TECH2 = "5f2b8c1e-4a7d-4e19-9b3c-000000001002",
			TECH3 = "5f2b8c1e-4a7d-4e19-9b3c-000000001003";

	/**
	 * Signing out after each test keeps one test's IM session out of the next.
	 */
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** A finger drawing through the dots (0..8, row by row) of the screen's pattern view. */
	private static void draw(Activity screen, int... dots) {
		PointPwdView view = (PointPwdView) screen.findViewById(R.id.draw_hand_pwd);
		// the display draws the view once, which places the dots
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// size is the width of the dot image and padding is 20 dp in pixels. Three dots span the
		// width minus padding on both sides and one dot width, split into two gaps.
		int size = BitmapFactory.decodeResource(screen.getResources(), R.drawable.hand_pwd1).getWidth();
		int padding = (int) (20 * screen.getResources().getDisplayMetrics().density);
		// Example: width 600, density 1.5 and size 60 give padding 30 and step (600 − 60 − 60) / 2
		// = 240.
		int step = (view.getWidth() - padding * 2 - size) / 2;
		long now = SystemClock.uptimeMillis();
		// The gesture starts at (1, 1), away from the dot centres, so only the moves below pick
		// dots.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		for (int dot : dots) {
			// Column is dot % 3 and row is dot / 3. With the numbers above, dot 5 is column 2 and
			// row 1, so it is hit at x = 30 + 480 + 30 = 540 and y = 30 + 240 + 30 = 300.
			float x = padding + dot % 3 * step + size / 2, y = padding + dot / 3 * step + size / 2;
			// Each move is stamped 20 ms after the previous one, and now advances with it.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now += 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Lifting the finger ends the gesture, so the screen judges the pattern as drawn.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static File password() {
		return new File(Common.getCacheDir(RuntimeEnvironment.getApplication(), "cache"), "pwd");
	}

	/** The gesture password that the personal settings' account protection row opens. */
	private static Activity protect(AppHost host, PersonSettingActivity person, Class<? extends Activity> screen) {
		// The tests show that this row opens NewHandPwdActivity when no pattern file exists, and
		// HandPwdActivity when one does.
		person.findViewById(R.id.ps_protent_account).performClick();
		return host.runUntil(screen, 5000);
	}

	/** A technician whose gesture password was set before, at the screen that checks it. */
	private static HandPwdActivity unlock(AppHost host, String technician) throws Exception {
		// "0485" is the stored form of dots 0, 4, 8, 5. It matches what the create test writes, so
		// the row opens the check screen.
		Common.saveBuffer(password(), "0485".getBytes());
		return (HandPwdActivity) protect(host, PhotoWallTest.open(host, technician), HandPwdActivity.class);
	}

	/** The forgotten password's phone check: a code texted to that phone. */
	private static AuthPhoneActivity phoneCheck(AppHost host, HandPwdActivity unlock, String tel) {
		unlock.findViewById(R.id.forget_pwd).performClick();
		AuthPhoneActivity auth = host.runUntil(AuthPhoneActivity.class, 5000);
		TextView phone = (TextView) auth.findViewById(R.id.auth_phone);
		phone.setText(tel);
		shadowOf(auth).setCurrentFocus(phone);
		auth.findViewById(R.id.get_auth_code).performClick();
		String code = null;
		// Polls the stub backend every 50 ms, up to 5 s, for the code texted to that number.
		for (int i = 0; i < 100 && code == null; i++) {
			host.run(50);
			code = BackendServer.smsCode(tel);
		}
		((TextView) auth.findViewById(R.id.auth_verify_code)).setText(code);
		return auth;
	}

	@Test
	public void forgottenPasswordGoesThroughTheSmsCheckedPhoneBindingToANewPassword() throws Exception {
		AppHost host = new AppHost();
		HandPwdActivity unlock = unlock(host, TECH2);
		AuthPhoneActivity auth = phoneCheck(host, unlock, "13600009001");
		TextView input = (TextView) auth.findViewById(R.id.auth_verify_code);
		String code = input.getText().toString();
		// A code with an extra digit must be rejected with a toast, leaving the screen open for
		// the real code.
		input.setText(code + "1");
		auth.findViewById(R.id.auth_sure).performClick();
		assertEquals("请输入正确的验证码！ ", ShadowToast.getTextOfLatestToast());
		input.setText(code);
		auth.findViewById(R.id.auth_sure).performClick();

		// The correct code binds the phone and goes on to the new-password screen. The check
		// screen is finished, and the phone is recorded both locally and at the backend.
		host.runUntil(NewHandPwdActivity.class, 10000);
		assertEquals("手机号码绑定成功！ ", ShadowToast.getTextOfLatestToast());
		assertTrue(unlock.isFinishing());
		assertEquals("13600009001", App.getInstance().getUserInfo().getPhone());
		UserInfo backend = NearServiceActivity.getUserInfo(Common.getMemberString());
		assertEquals("13600009001", backend.getPhone());
	}

	@Test
	public void aNewPatternIsDrawnTwiceAndStoredThenOnlyThatPatternUnlocks() {
		AppHost host = new AppHost();
		PersonSettingActivity person = PhotoWallTest.open(host, TECH);
		// none set yet: a new one
		NewHandPwdActivity create = (NewHandPwdActivity) protect(host, person, NewHandPwdActivity.class);
		TextView info = (TextView) create.findViewById(R.id.draw_hand_info);
		draw(create, 0, 4, 8, 5);
		assertEquals("再绘制相同的手势", info.getText().toString());
		// A second drawing that differs from the first resets the pair, and nothing is written.
		draw(create, 0, 4, 8);
		assertEquals("两次输入的手势不一致,请重新输入！", info.getText().toString());
		assertFalse(password().exists());
		// Two equal drawings in a row save the pattern as its dot digits and close the create
		// screen.
		draw(create, 0, 4, 8, 5);
		draw(create, 0, 4, 8, 5);
		assertEquals("新建密码成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());
		assertEquals("0485", Common.getStringFromFile(password()));

		// Lets the closing screen finish before the row is tapped again; now that the file exists,
		// it opens the check screen.
		host.run(100);
		HandPwdActivity unlock = (HandPwdActivity) protect(host, person, HandPwdActivity.class);
		// A wrong pattern shows a toast and keeps the screen open. The right one finishes it with
		// RESULT_OK.
		draw(unlock, 0, 4, 8, 7);
		assertEquals("登陆失败,密码错误!", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());
		draw(unlock, 0, 4, 8, 5);
		assertTrue(unlock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
	}

	@Test
	public void aPhoneBoundToAnotherAccountSwitchesToThatAccountWhenTheUserAgrees() throws Exception {
		AppHost host = new AppHost();
		// This phone number is already tied to another account at the backend.
		AuthPhoneActivity auth = phoneCheck(host, unlock(host, TECH3), "13900001005");
		auth.findViewById(R.id.auth_sure).performClick();
		Dialog ask = null;
		// after the wait dialog, the question
		for (int i = 0; i < 100 && (ask == null || ask.findViewById(R.id.dialog_message) == null); i++) {
			host.run(50);
			ask = ShadowDialog.getLatestDialog();
		}
		assertEquals("当前手机号码已关联一个账号，是否替换当前账号?", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.dialog_sure).performClick();
		host.runUntil(NewHandPwdActivity.class, 10000);
		// Agreeing switches the device's account id to that account, whose name and phone then
		// become the local user info.
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001005", Common.getGuid(auth));
		assertEquals("老王", App.getInstance().getUserInfo().getUserName());
		assertEquals("13900001005", App.getInstance().getUserInfo().getPhone());
	}
}
