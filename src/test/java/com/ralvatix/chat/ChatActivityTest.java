/*
 * Drives the chat screen that is opened by intent, end to end under Robolectric. A customer is
 * first registered through the name dialog. The chat is then started with a technician's account,
 * and a Peer signed in as that technician trades messages with it over the backend's IM end. The
 * test follows the technician from the list's follow row, sends and receives text, and copies a
 * message by long press. It then books, has the backend create the order, and cancels it. Helpers
 * read the list's rows as text and fetch JSON from the backend's order endpoint.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

/** The older chat screen, reached by intent (chat_to, chat_name). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Technician account id: it is the chat_to extra and the Peer's user, and it is the key for
	 * isCare and getBill.
	 */
	static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001002";

	/**
	 * The IM client is reached through a process-wide instance, so signing out after each test
	 * keeps the next test from starting with this one's session.
	 */
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** A new customer: registers with that name and reaches the main screen. */
	public static NearServiceActivity register(AppHost host, String name) {
		// Launches the app and waits up to 20 s for the name screen. Tapping its input area opens
		// the dialog that getLatestDialog then returns.
		RegInputNameActivity reg = host.launch().runUntil(RegInputNameActivity.class, 20000);
		reg.findViewById(R.id.reg_input_parent).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_reg_name)).setText(name);
		dialog.findViewById(R.id.dialog_reg_sure).performClick();
		// Confirming the name registers the account; this waits up to 30 s for the main screen.
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 30000);
		// The extra 500 ms lets the main screen's start-up work run before the caller opens other
		// screens.
		host.run(500);
		return main;
	}

	/**
	 * Returns the text of every data row, in list order. Rows whose root id is sys_message_parent
	 * are system rows and are read from sys_msg_content; other rows are read from chat_content.
	 */
	static List<String> rows(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.chat_content_parent);
		List<String> rows = new ArrayList<String>();
		// A ListView with headers wraps its adapter, so positions and the count include the header
		// views. For example, 1 header and a count of 4 read positions 1 to 3, giving three rows.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the text does not depend
			// on recycled views.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(row.getId() == R.id.sys_message_parent ? R.id.sys_msg_content : R.id.chat_content);
			rows.add(text.getText().toString());
		}
		return rows;
	}

	static JSONObject backend(String query) throws Exception {
		InputStream in = new URL("http://api.example/order.aspx?" + query).openStream();
		try {
			// With the "\A" delimiter, Scanner returns the whole body as one token, which is
			// parsed as a single JSON object. An empty body throws instead. The finally block
			// closes the stream even if parsing fails.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	@Test
	public void olderChatFollowsSendsReceivesBooksAndCancels() throws Exception {
		AppHost host = new AppHost();
		NearServiceActivity main = register(host, "阿明");
		Peer tech = new Peer(TECH);
		// chat_to names the partner account, and chat_name is the title that the user_name view
		// must show.
		main.startActivity(new Intent(main, ChatActivity.class).putExtra("chat_to", TECH).putExtra("chat_name", "阿杰"));
		ChatActivity chat = host.runUntil(ChatActivity.class, 5000);
		host.run(300);
		assertEquals("阿杰", ((TextView) chat.findViewById(R.id.user_name)).getText().toString());

		// the follow row
		ListView list = (ListView) chat.findViewById(R.id.chat_content_parent);
		// Clicks the follow row, which rows() later reports first. The loop then polls up to 100 ×
		// 50 ms = 5 s for the success toast.
		list.getAdapter().getView(1, null, list).performClick();
		for (int i = 0; i < 100 && !"成功关注技师！".equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertEquals("成功关注技师！", ShadowToast.getTextOfLatestToast());
		host.run(300);
		assertTrue(App.getInstance().isCare(TECH));

		((TextView) chat.findViewById(R.id.chat_edit_text)).setText("在吗");
		chat.findViewById(R.id.chat_send_msg).performClick();
		// Waits up to 5 s for the technician's inbox and takes the first message. Its attrs carry
		// the sender's registered name as chat_name.
		JSONObject sent = tech.poll(5).getJSONObject(0);
		assertEquals("在吗", sent.getString("text"));
		assertEquals("阿明", sent.getJSONObject("attrs").getString("chat_name"));
		// Common.getGuid(chat) is the customer's own account id, so the reply is addressed to this
		// device.
		tech.send(Common.getGuid(chat), "{\"text\":\"在的\",\"attrs\":{\"chat_name\":\"阿杰\"}}");
		for (int i = 0; i < 100 && rows(chat).size() < 3; i++) {
			host.run(50);
		}
		assertEquals(Arrays.asList("点击这里关注TA", "在吗", "在的"), rows(chat));
		// a long press on a message copies that message, the list's header aside
		int last = list.getAdapter().getCount() - 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(last, null, list), last, last);
		assertEquals("在的", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// booking: the order command goes to the technician with the customer's member id
		TextView book = (TextView) chat.findViewById(R.id.top_call);
		// The label switches to the cancel text at once, and a command message goes to the
		// technician.
		book.performClick();
		assertEquals("取消预约", book.getText().toString());
		sent = tech.poll(5).getJSONObject(0);
		assertEquals("1001order", sent.getString("action"));
		String customerId = String.valueOf(App.getInstance().getUserInfo().getMemberID());
		// The command's params hold one key, the customer's member id, which is read with
		// keys().next().
		assertEquals(customerId, sent.getJSONObject("params").keys().next());

		// the technician takes it: the order number reaches the chat, which then cancels through the backend
		String order = backend("action=order&techid=1002&customerid=" + customerId).getString("order_num");
		// A CMD with action 0001order whose only params key is the order number. The chat stores
		// that number as the technician's bill, and the loop waits up to 5 s for it.
		tech.send(Common.getGuid(chat), "{\"type\":\"CMD\",\"action\":\"0001order\",\"params\":{\"" + order + "\":\"\"},\"attrs\":{\"chat_name\":\"阿杰\"}}");
		for (int i = 0; i < 100 && App.getInstance().getBill(TECH).getBill() == null; i++) {
			host.run(50);
		}
		assertEquals(order, App.getInstance().getBill(TECH).getBill());
		// Tapping again while booked asks for confirmation; dialog_sure confirms. The loop then
		// waits until the bill entry for the technician is gone.
		book.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		for (int i = 0; i < 100 && App.getInstance().getBill(TECH) != null; i++) {
			host.run(50);
		}
		host.run(100);
		// The expected toast text includes a trailing space.
		assertEquals("取消预约成功！ ", ShadowToast.getTextOfLatestToast());
		assertEquals("预约", book.getText().toString());
	}
}
