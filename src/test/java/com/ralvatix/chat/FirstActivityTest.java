package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralvatix.common.Common;

/** Issue 12, job 8: the two declared screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
	@Test
	public void firstPrintsTheDeviceGuidAndItsEncryptedFormContactIsEmpty() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String guid = Common.getGuid(app);
		app.getPackageManager().getActivityInfo(new ComponentName(app, FirstActivity.class), 0);
		app.getPackageManager().getActivityInfo(new ComponentName(app, ContactActivity.class), 0);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Robolectric.buildActivity(FirstActivity.class).setup();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains(guid + "---dec11"));
		assertTrue(printed.toString("UTF-8").contains(Common.encrypt(guid, "ENCRYPTION_KEY") + "---dec22"));

		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) contact.findViewById(android.R.id.content)).getChildCount());
	}
}
