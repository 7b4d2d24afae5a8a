/*
 * Runs booking messages end to end, with AppHost hosting the app and a Peer acting as the other
 * chat party. In the first test the device is the technician. Order messages with chat_tag 1 raise
 * a dialog whose sure and cancel buttons reply with chat_tag 2 and 3. An order CMD raises a window
 * added through the window manager, and its OK reply carries the order number that App's bill then
 * stores. In the second test the device is the customer: it gets an order number from order.aspx,
 * receives it back as an acceptance, and the test expects the gift shop to open and a lock command
 * to go back.
 */
package com.ralvatix.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.GiftShopActivity;
import com.ralvatix.chat.Peer;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

/** Bookings reaching a technician (YuyueDialog, the chat service's order dialog) and taking effect. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * Customer id shared by both tests: the Peer writing to the technician in the first, and the
	 * device's own guid in the second.
	 */
	static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	/**
	 * Logs the chat SDK out after every test so the session opened by one launch does not carry
	 * into the next test.
	 */
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * Polls the host in 50 ms steps, at most 100 times, until the latest dialog is not old and is
	 * showing; pass null when no dialog came before. It returns the latest dialog even if the wait
	 * runs out, so the caller's assertions report the failure.
	 */
	static Dialog waitForDialog(AppHost host, Dialog old) {
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == old || !ShadowDialog.getLatestDialog().isShowing()); i++) {
			host.run(50);
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void technicianAcceptsAndDeclinesBookings() throws Exception {
		String tech = "5f2b8c1e-4a7d-4e19-9b3c-000000001003";
		// The guid is set before launch so the app signs in as the technician.
		Common.setGuid(RuntimeEnvironment.getApplication(), tech);
		AppHost host = new AppHost();
		Peer customer = new Peer(CUSTOMER);
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		host.run(1000);

		// the customer's head picture is kept on the device: the booking shows it
		FileOutputStream head = new FileOutputStream(new File(Common.getCacheDir(RuntimeEnvironment.getApplication(), "head"), CUSTOMER));
		// An 8 by 8 PNG is stored in the head cache under the customer's id, so the booking dialog
		// can load a picture with non-zero bounds, as checked below.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, head);
		head.close();
		// chat_tag 1 marks a new booking request from the customer.
		customer.send(tech, "{\"text\":\"我想预约你\",\"attrs\":{\"chat_name\":\"老王\",\"chat_kind\":\"order\",\"chat_tag\":1}}");
		// With null as old, any showing dialog counts.
		Dialog dialog = waitForDialog(host, null);
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		assertEquals("我想预约你", message.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable; a positive width shows the cached
		// head picture was set on the message.
		assertTrue(message.getCompoundDrawables()[0].getBounds().width() > 0);
		dialog.findViewById(R.id.dialog_sure).performClick();
		// next returns the reply the technician's device sent to this peer.
		JSONObject reply = customer.next(tech);
		assertEquals("order", reply.getJSONObject("attrs").getString("chat_kind"));
		assertEquals(2, reply.getJSONObject("attrs").getInt("chat_tag"));
		// Accepting also sets the customer's bill state in App to 2, matching the reply's tag.
		assertEquals(2, App.getInstance().getBill(CUSTOMER).getBillState());

		customer.send(tech, "{\"text\":\"明天呢\",\"attrs\":{\"chat_name\":\"老王\",\"chat_kind\":\"order\",\"chat_tag\":1}}");
		// Passing the previous dialog makes the wait skip it and return only the one raised by the
		// second request.
		dialog = waitForDialog(host, dialog);
		assertEquals("明天呢", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertEquals(3, customer.next(tech).getJSONObject("attrs").getInt("chat_tag"));

		// the order command of the older chat: the chat service's dialog takes it through order.aspx
		customer.send(tech, "{\"type\":\"CMD\",\"action\":\"1001order\",\"params\":{\"1005\":\"\"},\"attrs\":{\"chat_name\":\"老王\"}}");
		// The order view is added through the window service of host.service, not through an
		// activity, so the test looks for it among the views the shadow window manager holds.
		ShadowWindowManagerImpl windows = Shadow.extract(host.service.getSystemService(Context.WINDOW_SERVICE));
		View order = null;
		// Up to 100 passes of 50 ms; on each pass, any window that holds have_order_title is kept
		// as the order view.
		for (int i = 0; i < 100 && order == null; i++) {
			host.run(50);
			for (View window : windows.getViews()) {
				order = window.findViewById(R.id.have_order_title) != null ? window : order;
			}
		}
		assertEquals("老王 想要预约你", ((TextView) order.findViewById(R.id.have_order_title)).getText().toString());
		order.findViewById(R.id.have_order_ok).performClick();
		// The OK tap must also remove the view from the window manager.
		assertTrue(!windows.getViews().contains(order));
		reply = customer.next(tech);
		// An acceptance goes back as action 0001order, and the only key of its params is the order
		// number.
		assertEquals("0001order", reply.getString("action"));
		String number = reply.getJSONObject("params").keys().next();
		// The bill number is set some time after the reply, so this polls until it is non-null.
		for (int i = 0; i < 100 && App.getInstance().getBill(CUSTOMER).getBill() == null; i++) {
			host.run(50);
		}
		assertEquals(number, App.getInstance().getBill(CUSTOMER).getBill());
		// the command is no chat message: 老王's row on the message page still shows the last text
		main.findViewById(R.id.main_tab2).performClick();
		host.run(200);
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		assertTrue(messages.getChildCount() > 0);
		for (int i = 0; i < messages.getChildCount(); i++) {
			assertTrue(((TextView) messages.getChildAt(i).findViewById(R.id.jishi_state)).getText().length() > 0);
		}
	}

	@Test
	public void acceptedBookingTakesEffectNearTheShop() throws Exception {
		String tech = "5f2b8c1e-4a7d-4e19-9b3c-000000001002";
		// Here the roles swap: the device is the customer and the Peer is the technician.
		Common.setGuid(RuntimeEnvironment.getApplication(), CUSTOMER);
		AppHost host = new AppHost();
		host.service.sleepTime = 2000;
		Peer peer = new Peer(tech);
		host.launch().runUntil(NearServiceActivity.class, 20000);
		// Creates the order directly on order.aspx and reads its order_num. The \A delimiter makes
		// Scanner return the whole body as one token.
		InputStream in = new URL("http://api.example/order.aspx?action=order&techid=1002&customerid=1005").openStream();
		String number = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("order_num");
		in.close();
		// Sends the acceptance command with that number as its only params key.
		peer.send(CUSTOMER, "{\"type\":\"CMD\",\"action\":\"0001order\",\"params\":{\"" + number + "\":\"\"},\"attrs\":{\"chat_name\":\"阿杰\"}}");

		// the service finds the customer at the shop: the order takes effect, the technician hears, the gift shop opens
		GiftShopActivity shop = host.runUntil(GiftShopActivity.class, 20000);
		assertEquals(tech, shop.getIntent().getStringExtra("chat_to"));
		JSONObject lock = peer.next(CUSTOMER);
		assertEquals("0100lock", lock.getString("action"));
		// The lock command's only params key is "1".
		assertEquals("1", lock.getJSONObject("params").keys().next());
		// Once the order has taken effect, the service keeps no bill for the technician.
		assertEquals(null, host.service.getBill(tech));
	}
}
