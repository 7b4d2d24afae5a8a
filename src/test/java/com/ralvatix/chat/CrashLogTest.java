/*
 * Checks the app's uncaught-exception path. With a fixed account and the main screen reached, a
 * worker thread throws, which must leave exactly one log file under the cache's ralvatix.err
 * folder with the message in it. The handler then brings the app back to StartActivity. Within 400
 * × 50 ms = 20 s, that start must upload the log to the stub backend's applogs table and delete
 * the file.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.stub.BackendServer;
import com.ralvatix.stub.Store;

/** A crash leaves its log, which the next start uploads and deletes. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void crashWritesItsLogAndTheNextStartUploadsAndDeletesIt() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		AppHost host = new AppHost().launch();
		host.runUntil(NearServiceActivity.class, 20000);
		List<JsonObject> uploads = BackendServer.start().store.table("applogs");
		// The count taken before the crash lets the test check for exactly one new upload row.
		int before = uploads.size();

		Thread worker = new Thread() {
			@Override
			public void run() {
				throw new IllegalStateException("后台线程出错");
			}
		};
		worker.start();
		// An uncaught-exception handler runs on the dying thread before it ends, so after join the
		// log has already been written.
		worker.join();
		File[] logs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ralvatix.err").listFiles();
		assertEquals(1, logs.length);
		File log = logs[0];
		assertTrue(Common.getStringFromFile(log).contains("后台线程出错"));

		// the handler starts the app again; that start uploads the log after a while and deletes it
		host.runUntil(StartActivity.class, 5000);
		for (int i = 0; i < 400 && log.exists(); i++) {
			host.run(50);
		}
		assertFalse(log.exists());
		assertEquals(before + 1, uploads.size());
		JsonObject upload = uploads.get(before);
		// The uploaded error text is "1.0/" followed by the exception's toString, so the exception
		// class and message come first.
		assertTrue(Store.text(upload, "error").startsWith("1.0/java.lang.IllegalStateException: 后台线程出错"));
	}
}
