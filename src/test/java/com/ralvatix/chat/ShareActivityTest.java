/*
 * Covers the invite screen, reached from the main screen's third tab, and the hotspot share. The
 * first test reads the invite code, decodes the QR image with ZXing, checks the two share buttons'
 * outgoing intents that AppHost records, and opens the ranking. The second places a downloaded app
 * package on external storage and swaps in a WifiManager that records the hotspot switch. It then
 * opens the hotspot share, fetches the package from a local HTTP server on port 8088, and checks
 * that going back restores Wi-Fi.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.easemob.chat.EMChatManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.share.wifiap.WifiAPActivity;
import com.ralvatix.ui.find.RankActivity;

/** Inviting friends (code, QR code, shares, ranking) and the hotspot share. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * Account id set before each start, so the expected code and file name are fixed.
	 */
	private static final String KNOWN = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	/** Wi-Fi of a device that still has the hidden hotspot switch (Android 7 and before). */
	public static class HotspotWifi extends WifiManager {
		boolean hotspot;

		public HotspotWifi(Context context, WifiManager device) {
			// Reuses the device manager's internal service object, read by reflection, so calls
			// this class does not override, such as isWifiEnabled, still reach Robolectric's
			// Wi-Fi.
			super(context, ReflectionHelpers.<android.net.wifi.IWifiManager>getField(device, "mService"), Looper.getMainLooper());
		}

		/**
		 * Records the requested hotspot state and always reports success, so the test can read
		 * hotspot afterwards.
		 */
		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			hotspot = enabled;
			return true;
		}
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	private static ShareActivity invite(AppHost host) {
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		// Opens the third tab, then its invite entry, and waits for the share screen.
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_invate).performClick();
		return host.runUntil(ShareActivity.class, 5000);
	}

	@Test
	public void inviteShowsTheCodeAndItsQrCodeSharesAndOpensTheRanking() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), KNOWN);
		AppHost host = new AppHost().launch();
		ShareActivity share = invite(host);
		String code = ((TextView) share.findViewById(R.id.share_code)).getText().toString();
		assertEquals("1005", code);
		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_qrcode)).getDrawable()).getBitmap();
		// getPixels fills one ARGB int per pixel, row by row, which RGBLuminanceSource takes as
		// is. decode throws if no QR code is found.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("http://d.invite.example/?id=1005", new MultiFormatReader().decode(new BinaryBitmap(
				new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		share.findViewById(R.id.share_to_more).performClick();
		host.run(50);
		share.findViewById(R.id.share_to_weixin).performClick();
		host.run(50);
		// host.others holds outgoing intents in order. The first comes from share_to_more: a
		// chooser wrapping an ACTION_SEND whose text includes the code.
		assertEquals(Intent.ACTION_CHOOSER, host.others.get(0).getAction());
		Intent more = host.others.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, more.getAction());
		assertTrue(more.getStringExtra(Intent.EXTRA_TEXT).contains(code));
		// no WeChat on this device: the same invitation as a plain text share
		assertEquals(Intent.ACTION_SEND, host.others.get(1).getAction());
		// The WeChat button's text ends with a newline followed by the same invitation text.
		assertTrue(host.others.get(1).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + more.getStringExtra(Intent.EXTRA_TEXT)));

		share.findViewById(R.id.btn_rank).performClick();
		host.runUntil(RankActivity.class, 5000);
	}

	@Test
	public void hotspotServesTheAppsPackageToAPhoneAndOffRestoresWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Common.setGuid(app, KNOWN);
		// the app's package as an app store downloaded it to the card; the app's start puts it in its web root
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The location where an app store saved the package; the app's start copies it into its
		// web root.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "baidu/AppSearch/downloads/com.ralvatix.chat.hx.apk");
		downloaded.getParentFile().mkdirs();
		// These bytes are written as the downloaded package and later compared byte for byte with
		// what the server returns.
		byte[] apk = Files.readAllBytes(new File("target/chat.ap_").toPath());
		Files.write(downloaded.toPath(), apk);
		HotspotWifi wifi = new HotspotWifi(app, (WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		// Registering the subclass as WIFI_SERVICE makes the app receive this manager when it asks
		// for Wi-Fi.
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE, wifi);
		assertTrue(wifi.isWifiEnabled());

		AppHost host = new AppHost().launch();
		invite(host).findViewById(R.id.share_by_wifiap).performClick();
		WifiAPActivity ap = host.runUntil(WifiAPActivity.class, 5000);
		assertTrue(wifi.hotspot);
		assertFalse(wifi.isWifiEnabled());

		// a phone on the hotspot asks this machine for the app
		HttpURLConnection get = null;
		// Retries every 100 ms, up to 5 s. getResponseCode forces the connection, and an
		// IOException means the server is not listening yet.
		for (int i = 0; i < 50 && get == null; i++) {
			host.run(100);
			try {
				get = (HttpURLConnection) new URL("http://localhost:8088/").openConnection();
				get.getResponseCode();
			} catch (java.io.IOException e) {
				get = null;
			}
		}
		assertEquals(200, get.getResponseCode());
		// The served file name ends with the invite code.
		assertTrue(get.getHeaderField("Content-Disposition").endsWith("_1005.apk\""));
		InputStream in = get.getInputStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			served.write(buffer, 0, n);
		}
		in.close();
		assertArrayEquals(apk, served.toByteArray());

		// Leaving the hotspot screen must switch the hotspot off and turn Wi-Fi back on.
		ap.findViewById(R.id.top_back).performClick();
		host.runUntil(ShareActivity.class, 5000);
		assertFalse(wifi.hotspot);
		assertTrue(wifi.isWifiEnabled());
	}
}
