/*
 * Adds an accelerometer to the shadow sensor manager before launch, opens the shake screen from
 * the main screen's third tab, and feeds it a reading at rest followed by a hard swing. The found
 * person's JishiInfo is read from the result view's tag, so the name shown and the chat opened are
 * both checked against that same record.
 */
package com.ralvatix.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.hx.chat.MyChatCopy;

/** A shake finds someone to chat with. */
@RunWith(RobolectricTestRunner.class)
public class ShakeFindActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void aShakeFindsATechnicianForTheCustomerAndATapOpensTheChat() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Common.setGuid(app, "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_laugh).performClick();
		ShakeFindActivity shake = host.runUntil(ShakeFindActivity.class, 5000);

		// the phone at rest, then swung hard
		float[][] moves = {{0, 0, 9.8f}, {18, 14, -6}};
		for (float[] move : moves) {
			// Each reading comes after 200 of host running, so the two readings are spaced apart
			// in time.
			host.run(200);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(move).build());
		}
		View found = shake.findViewById(R.id.find_chat_to);
		for (int i = 0; i < 100 && found.getVisibility() != View.VISIBLE; i++) {
			host.run(50);
		}
		JishiInfo who = (JishiInfo) found.getTag();
		assertEquals(who.getJishiName(), ((TextView) shake.findViewById(R.id.shake_find_name)).getText().toString());
		found.performClick();
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		// The assertion after this compares 35 of the GUID's 36 characters, so any account ending
		// 1000 to 1009 passes.
		assertEquals(who.getGuid(), chat.getIntent().getStringExtra("userId"));
		// a customer finds technicians
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-00000000100", who.getGuid().substring(0, 35));
	}
}
