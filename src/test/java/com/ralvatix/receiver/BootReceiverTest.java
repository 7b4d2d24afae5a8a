/*
 * Checks the start-up path: a boot-completed broadcast must start BootOfflineService. Robolectric
 * only records that start, so the test builds and creates the service itself from the recorded
 * intent. The test then waits for the service to stop itself, and checks that the chat client is
 * connected and holds the message a peer sent before the broadcast.
 */
package com.ralvatix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.TextMessageBody;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.Peer;
import com.ralvatix.common.Common;

/** After the phone starts, the account signs in again and its offline messages come. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void bootSignsInAndTheOfflineServiceTakesTheOfflineMessages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Common.setGuid(app, CUSTOMER);
		AppHost host = new AppHost();
		String tech = "5f2b8c1e-4a7d-4e19-9b3c-000000001004";
		new Peer(CUSTOMER); // empties what other tests left for the account
		new Peer(tech).send(CUSTOMER, "{\"text\":\"开机了吗\",\"attrs\":{\"chat_name\":\"莉莉\"}}");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(100);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BootOfflineService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BootOfflineService.class, started).create();

		Intent stopped = null;
		// Polls for up to 100 rounds of 50 ms; getNextStoppedService returns null until a stop is
		// recorded.
		for (int i = 0; i < 100 && stopped == null; i++) {
			host.run(50);
			stopped = shadowOf(app).getNextStoppedService();
		}
		// the offline messages came: the service stops itself
		assertEquals(BootOfflineService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(EMChatManager.getInstance().isConnected());
		assertEquals("开机了吗", ((TextMessageBody) EMChatManager.getInstance().getConversation(tech).getLastMessage().getBody()).getMessage());
	}
}
