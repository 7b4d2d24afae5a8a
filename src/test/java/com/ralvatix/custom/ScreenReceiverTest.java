package com.ralvatix.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.ralvatix.chat.AppHost;
import com.ralvatix.common.Common;
import com.ralvatix.stub.BackendServer;
import com.ralvatix.stub.Store;

/** The screen going off and on tells the backend busy and free. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
	/** Technician 小雨 (member 1003). */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001003";

	private static JsonObject tech() {
		return BackendServer.start().store.member(TECH);
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
		// Clears the heartbeat entry in the shared stub store so the next test does not start with
		// this test's heartbeat.
		tech().remove("_heartbeat");
	}

	/** Runs the app until the technician's state is that one; answers how long that took (ms). */
	private static long until(AppHost host, int state) {
		long start = System.currentTimeMillis();
		// Waits at most 200 × 50 ms = 10 s of app running.
		for (int i = 0; i < 200 && Store.number(tech(), "current_state") != state; i++) {
			host.run(50);
		}
		assertEquals(state, Store.number(tech(), "current_state"));
		// The duration comes from System.currentTimeMillis, not from the host's own clock.
		return System.currentTimeMillis() - start;
	}

	@Test
	public void screenOffReportsBusyAfterTheDelayAndScreenOnFreeAgain() {
		Application app = RuntimeEnvironment.getApplication();
		Common.setGuid(app, TECH);
		AppHost host = new AppHost().withServices().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		// State 2 is free and 3 is busy.
		until(host, 2);

		// the screen comes back on before the delay (3 s here): no busy in between
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run(1000);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Six one-second checks cover twice the 3 s delay, so a busy report left pending from the
		// first screen-off would be caught.
		for (int i = 0; i < 6; i++) {
			host.run(1000);
			assertEquals(2, Store.number(tech(), "current_state"));
		}

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		long busy = until(host, 3);
		// 2500 ms leaves 500 ms of slack below the 3 s delay.
		assertTrue(busy >= 2500);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		until(host, 2);
		main.finish();
		host.run(200);
	}
}
