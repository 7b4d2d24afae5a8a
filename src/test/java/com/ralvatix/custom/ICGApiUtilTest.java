package com.ralvatix.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.common.Common;
import com.ralvatix.stub.BackendServer;
import com.ralvatix.stub.Store;

/** The carrier's flow proxy, for the carrier's subscribers only. */
@RunWith(RobolectricTestRunner.class)
public class ICGApiUtilTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** Starts the app as that member; answers whether a backend call then went through a proxy. */
	private static boolean proxied(String guid) throws Exception {
		// The app needs time after the main screen for its services to decide on the proxy.
		Common.setGuid(RuntimeEnvironment.getApplication(), guid);
		AppHost host = new AppHost().withServices().launch();
		host.runUntil(NearServiceActivity.class, 20000);
		host.run(3000);
		HttpURLConnection call = (HttpURLConnection) App.getInstance().getProxyUrlConnection("http://api.example/member.aspx?action=getconfig");
		assertEquals(200, call.getResponseCode());
		// True only if the call went through a proxy.
		return call.usingProxy();
	}

	@Test
	public void carrierSubscriberGetsAProxyAndTheAppsCallsGoThroughIt() throws Exception {
		// technician 小雨's phone 13800001003 is one of the carrier's subscribers
		assertTrue(proxied("5f2b8c1e-4a7d-4e19-9b3c-000000001003"));
		// The backend's gateway_tokens row for that IMSI holds the subscriber's phone number.
		assertEquals("13800001003", Store.text(BackendServer.start().store.find("gateway_tokens", "imsi", "460030000001003"), "mobile"));
	}

	@Test
	public void otherPhonesGetNoProxyAndCallDirectly() throws Exception {
		assertFalse(proxied("5f2b8c1e-4a7d-4e19-9b3c-000000001005"));
	}
}
