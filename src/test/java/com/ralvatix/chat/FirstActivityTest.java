/*
 * Builds FirstActivity, which the manifest declares but no screen opens, while System.out is
 * captured. It checks that the activity prints the device guid tagged "---dec11" and an encrypted
 * form tagged "---dec22", which the stub store maps back to the same guid.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralvatix.common.Common;
import com.ralvatix.stub.Store;

/** The declared screen nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
	@Test
	public void firstPrintsTheDeviceGuidAndItsEncryptedForm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String guid = Common.getGuid(app);
		// getActivityInfo throws NameNotFoundException when the activity is not declared, so this
		// line fails the test if the manifest entry is missing.
		app.getPackageManager().getActivityInfo(new ComponentName(app, FirstActivity.class), 0);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer as it happens.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Robolectric.buildActivity(FirstActivity.class).setup();
		} finally {
			// Restores the real stdout even if setup throws, so later tests print normally.
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains(guid + "---dec11"));
		// the encrypted form is the one the backend reads
		Matcher encrypted = Pattern.compile("(\\w+)---dec22").matcher(printed.toString("UTF-8"));
		assertTrue(encrypted.find());
		assertEquals(guid, Store.guidOf(encrypted.group(1)));
	}
}
