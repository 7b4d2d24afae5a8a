/*
 * Launches the app with its services as a technician, waits for the stub backend to record a
 * heartbeat, and then checks what the heartbeat service has set up. It finishes the main screen
 * and checks that the service and its screen receiver are gone. The backend's member row is shared
 * across tests; tech() reads it and the test edits it in place.
 */
package com.ralvatix.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.stub.BackendServer;
import com.ralvatix.stub.Store;

/** The technician's heartbeat service. */
@RunWith(RobolectricTestRunner.class)
public class HeartServiceTest {
	/** Technician 小雨 (member 1003). */
	static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001003";

	/** The backend's row of the technician. */
	static JsonObject tech() {
		// Calls BackendServer.start() on every read; the test edits the returned row in place and
		// reads the backend's changes back from it.
		return BackendServer.start().store.member(TECH);
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
		// the backend would take the technician offline a while after the last beat: not for the next tests
		tech().remove("_heartbeat");
	}

	@Test
	public void technicianBeatsWhileTheAppRunsAndTheServiceStopsWithIt() {
		// The state starts at 1 before launch, so reading 2 afterwards shows the beat changed it.
		tech().addProperty("current_state", 1);
		Common.setGuid(RuntimeEnvironment.getApplication(), TECH);
		AppHost host = new AppHost().withServices().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		// Waits up to 100 steps of 50 ms for the backend to add the _heartbeat mark.
		for (int i = 0; i < 100 && !tech().has("_heartbeat"); i++) {
			host.run(50);
		}
		assertTrue(tech().has("_heartbeat"));
		assertEquals(2, Store.number(tech(), "current_state"));
		assertNotNull(App.getInstance().getHeartService());
		// Exactly one receiver is registered for SCREEN_OFF while the service runs.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());

		// Finishing the main screen must stop the service: App no longer holds it, and no receiver
		// is left for SCREEN_ON.
		main.finish();
		host.run(200);
		assertNull(App.getInstance().getHeartService());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
	}
}
