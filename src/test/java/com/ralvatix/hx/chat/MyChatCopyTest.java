/*
 * Runs the customer side of a chat under Robolectric, with a Peer playing the technician. launch
 * stores the customer's guid, starts the app and waits for the virtual gift list. openChat then
 * waits for the nearby list to fill, clicks its first row and gives the chat 1500 ms to load.
 * launch and openChat are public so other tests can reach the same state. rows turns each chat
 * list item into its digest text, so a whole history can be compared as one list.
 */
package com.ralvatix.hx.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.Peer;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.db.ChatDB;

/** The chat with a technician, opened from the nearby list and from the conversation. */
@RunWith(RobolectricTestRunner.class)
public class MyChatCopyTest {
	/**
	 * Public so that other test classes use the same member ids.
	 */
	public static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";
	public static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads adapter items rather than visible child views, so rows scrolled out of sight still
	 * count. Each item must be an EMMessage.
	 */
	static List<String> rows(MyChatCopy chat) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(NearServiceActivity.getMessageDigest((EMMessage) list.getAdapter().getItem(i), chat));
		}
		return rows;
	}

	/** The customer at the main screen. */
	public static NearServiceActivity launch(AppHost host) {
		Common.setGuid(RuntimeEnvironment.getApplication(), CUSTOMER);
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		// Allows up to 100 rounds of 50 ms (5 s) for the virtual gifts, since tests that edit that
		// list need it loaded first.
		for (int i = 0; i < 100 && App.getInstance().getVirGifts() == null; i++) {
			host.run(50);
		}
		return main;
	}

	/** The customer at the main screen, opening the chat with the nearest technician (小芳). */
	public static MyChatCopy openChat(AppHost host) {
		return openChat(host, launch(host));
	}

	static MyChatCopy openChat(AppHost host, NearServiceActivity main) {
		ListView near = (ListView) main.findViewById(R.id.jishi_list);
		// Waits for at least one nearby row, then clicks position 0. The view passed is the first
		// child, which is the first row only while the list is at its top.
		for (int i = 0; i < 100 && near.getAdapter().getCount() == 0; i++) {
			host.run(50);
		}
		near.performItemClick(near.getChildAt(0), 0, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		// The extra 1500 ms lets the chat's own loading finish before the caller inspects it.
		host.run(1500);
		return chat;
	}

	@Test
	public void chatWithATechnicianSendsReceivesAndKeepsTheHistory() throws Exception {
		AppHost host = new AppHost();
		Peer tech = new Peer(TECH);
		MyChatCopy chat = openChat(host);
		NearServiceActivity main = App.getInstance().getMainActivity();
		assertEquals("小芳", text(chat, R.id.name));
		// her intro video came from the file store and plays
		assertTrue(new File(Common.getCacheDir(chat, "video"), TECH).exists());
		chat.findViewById(R.id.chat_play_video).performClick();
		assertTrue(((VideoView) chat.findViewById(R.id.chat_other_video)).isPlaying());

		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("在吗");
		chat.findViewById(R.id.btn_send).performClick();
		// The first message the peer receives must carry the typed text, plus the sender's
		// chat_name in its attrs.
		JSONObject sent = tech.poll(5).getJSONObject(0);
		assertEquals("在吗", sent.getString("text"));
		assertEquals("老王", sent.getJSONObject("attrs").getString("chat_name"));

		tech.send(CUSTOMER, "{\"text\":\"在的\",\"attrs\":{\"chat_name\":\"小芳\"}}");
		// Waits for at least three rows: the shop line, the sent message and the reply.
		for (int i = 0; i < 100 && rows(chat).size() < 3; i++) {
			host.run(50);
		}
		// the shop line (from the nearby list) heads the conversation
		assertEquals(Arrays.asList("足道养生馆,北京市东城区东单北大街18号", "在吗", "在的"), rows(chat));

		chat.findViewById(R.id.top_back).performClick();
		host.run(200);
		tech.send(CUSTOMER, "{\"text\":\"来吧\",\"attrs\":{\"chat_name\":\"小芳\"}}");
		main.findViewById(R.id.main_tab2).performClick();
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		// The unread badge reaching "1" marks the arrival of the message sent while the chat was
		// closed.
		for (int i = 0; i < 100 && !"1".equals(text(main, R.id.message_come_number)); i++) {
			host.run(50);
		}
		host.run(100);
		View row = messages.getChildAt(0);
		assertEquals("来吧", ((TextView) row.findViewById(R.id.jishi_state)).getText().toString());
		assertEquals("小芳", ((TextView) row.findViewById(R.id.jishi_item_name)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.message_not_read_number)).getText().toString());
		assertEquals("1", text(main, R.id.message_come_number));

		// opened again from the conversation: the backend's profile line and the whole history, read;
		// a work number kept from before that the backend has since changed is shown anew
		ChatDB.getInstance(chat).updateImageInfo(TECH, "work_id", "07");
		// The stored work number was overwritten just before with a stale value. Reopening must
		// show the backend's number instead, and reading the conversation clears its unread count.
		messages.performItemClick(row, 0, 0);
		chat = host.runUntil(MyChatCopy.class, 5000);
		host.run(300);
		assertEquals("小芳", text(chat, R.id.name));
		assertEquals("工号:08", text(chat, R.id.chat_work_number));
		assertEquals(Arrays.asList("足道养生馆,北京市东城区东单北大街18号", "在吗", "在的", "来吧"), rows(chat));
		assertEquals(0, EMChatManager.getInstance().getConversation(TECH).getUnreadMsgCount());
	}

	@Test
	public void giftBarTakesFewerThanFourGifts() {
		AppHost host = new AppHost();
		NearServiceActivity main = launch(host);
		// Removes the fourth gift (index 3) before the chat opens, so the gift bar is built from
		// one gift fewer.
		App.getInstance().getVirGifts().remove(3);
		MyChatCopy chat = openChat(host, main);
		// 鲜花, 咖啡 and the shop's icon in the top row, 跑车 below the first
		assertEquals(3, ((ViewGroup) chat.findViewById(R.id.chat_gift_parent)).getChildCount());
		assertEquals(1, ((ViewGroup) chat.findViewById(R.id.chat_gift_left_parent)).getChildCount());
	}

	@Test
	public void signingInElsewhereEndsTheMainScreen() throws Exception {
		AppHost host = new AppHost();
		NearServiceActivity main = launch(host);
		host.run(1000);
		// A second Peer under the customer's own id acts as a sign-in from elsewhere.
		new Peer(CUSTOMER);
		NearServiceActivity told = null;
		for (int i = 0; i < 200 && told == null; i++) {
			host.run(50);
			// Looks for a new top activity that is a main screen other than the first one; until
			// one appears, told stays null and the loop continues.
			told = host.top() != main && host.top() instanceof NearServiceActivity ? (NearServiceActivity) host.top() : null;
		}
		// The new main screen must have been started with the conflict extra set to true.
		assertTrue(told.getIntent().getBooleanExtra("conflict", false));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你的账号已在别的手机上登录！", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_sure).performClick();
		assertTrue(told.isFinishing());
	}
}
