/*
 * Drives the app from launch to the radar screen and checks both ways it fills its heads. First it
 * fills them from the nearby results, and the first member of those is also saved to the member
 * table. Then it fills them from Bluetooth LE scan results carrying iBeacon records whose minor is
 * a member number. Each wait loop gives the app at most 100 turns of host.run(50) before the
 * assertion after it decides. It ends by tapping a beacon's head and opening the chat with that
 * member.
 */
package com.ralvatix.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.db.TabUtils.TabMemberInfoUtil;
import com.ralvatix.hx.chat.MyChatCopy;

/** The radar, by location and by the iBeacons around. */
@RunWith(RobolectricTestRunner.class)
public class LMLeidaActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** What an iBeacon sends: flags, then Apple's data with UUID, major 1 and the minor. */
	private static byte[] iBeacon(int minor) {
		// The 9-byte head fills indexes 0 to 8 and the other bytes stay zero until set below. The
		// minor goes big-endian into 27 and 28, so 1003 (0x03EB) gives 0x03 then 0xEB, and bits
		// above the lowest 16 are dropped.
		byte[] record = new byte[30];
		byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
		System.arraycopy(head, 0, record, 0, head.length);
		record[26] = 1;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		record[29] = (byte) -59;
		return record;
	}

	@Test
	public void radarShowsNearbyTechniciansAndTheMemberOfABeacon() {
		Context app = RuntimeEnvironment.getApplication();
		// Declares LE support on the shadow package manager, so a check of FEATURE_BLUETOOTH_LE
		// sees true.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Common.setGuid(app, "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_leida).performClick();
		LMLeidaActivity radar = host.runUntil(LMLeidaActivity.class, 5000);
		for (int i = 0; i < 100 && radar.findViewById(R.id.ll_head0).getVisibility() != View.VISIBLE; i++) {
			host.run(50);
		}
		assertEquals("小芳", ((TextView) radar.findViewById(R.id.tv_imghead0_name)).getText().toString());
		assertEquals(View.VISIBLE, radar.findViewById(R.id.ll_head3).getVisibility());
		host.run(500);
		assertEquals("小芳", new TabMemberInfoUtil(app).getAllmemberList().get(0).getMember_name());

		// 小雨's phone is a beacon with her member number as minor
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// getSingleLeScanCallback throws unless exactly one LE scan callback is registered, so the
		// radar must have started its scan before this point.
		assertTrue(adapter.isEnabled());
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, iBeacon(1003));
		for (int i = 0; i < 100 && radar.findViewById(R.id.ll_head7).getVisibility() != View.VISIBLE; i++) {
			host.run(50);
		}
		assertEquals("小雨", ((TextView) radar.findViewById(R.id.tv_imghead7_name)).getText().toString());
		// The minor read back from record bytes 27 and 28 is the number sent, and the member GUID
		// opened at the end ends in the same digits, 1003.
		assertEquals(1003, radar.iBeaconList.get(0).minor);
		// two more beacons: the third member's head has a name too
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:56"), -60, iBeacon(1001));
		for (int i = 0; i < 100 && radar.findViewById(R.id.ll_head8).getVisibility() != View.VISIBLE; i++) {
			// Resends the third beacon on each turn until head 8 shows, while the second beacon
			// was sent only once.
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:57"), -60, iBeacon(1002));
			host.run(50);
		}
		assertEquals("阿杰", ((TextView) radar.findViewById(R.id.tv_imghead8_name)).getText().toString());
		// 小芳's head, a path on the static host, shows
		for (int i = 0; i < 100 && ((ImageView) radar.findViewById(R.id.iv_imghead0)).getDrawable() == null; i++) {
			host.run(50);
		}
		assertNotNull(((ImageView) radar.findViewById(R.id.iv_imghead0)).getDrawable());

		radar.findViewById(R.id.iv_imghead7).performClick();
		assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_praise_rl).getVisibility());
		radar.findViewById(R.id.tv_goto_chat).performClick();
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001003", chat.getIntent().getStringExtra("userId"));
	}
}
