package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.ui.tools.AuthHelpActivity;
import com.ralvatix.view.StarView;

/** Issue 9's jobs 1 and 7: the certification screen, certifying at a shop, the star-level page. */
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
		main.findViewById(R.id.my_page_auth_star).performClick();
		RegisterActivity register = host.runUntil(RegisterActivity.class, 5000);
		StarView stars = (StarView) register.findViewById(R.id.auth_star);
		assertEquals(3f, stars.getStarScore(), 0f);
		assertEquals("提升星级", text(register, R.id.auth_start));
		assertEquals("13800001001", text(register, R.id.auth_phone_state));
		assertEquals("足道养生馆   08号", text(register, R.id.auth_shop_state));
		assertEquals(register.getString(R.string.authed), text(register, R.id.auth_photo_state));
		assertEquals(register.getString(R.string.authed), text(register, R.id.auth_video_state));

		tap(stars);
		AuthHelpActivity help = host.runUntil(AuthHelpActivity.class, 5000);
		assertEquals("星级说明", text(help, R.id.top_title));
		// the shown level stays what the backend gave
		assertEquals(3f, stars.getStarScore(), 0f);
	}
}
