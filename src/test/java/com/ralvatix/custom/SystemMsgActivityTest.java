/*
 * Checks the conversations of the system accounts admin and award, where each message's chat_kind
 * decides its button and what a tap does. The actions are a coupon dialog, an update check, a web
 * page, a referrer input and a chat with the named member. write() sends the messages through Peer
 * objects, open() picks a conversation from the main screen's message list, and tap() acts on a
 * row of SystemMsgActivity's list. The first test also searches conversations by name; the second
 * registers a fresh member through ChatActivityTest.register and sets its referrer.
 */
package com.ralvatix.custom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.ChatActivityTest;
import com.ralvatix.chat.Peer;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.web.WebHelpActivity;

/** The system accounts' messages with their buttons, and the message search. */
@RunWith(RobolectricTestRunner.class)
public class SystemMsgActivityTest {
	/**
	 * The device's own guid in the first test.
	 */
	static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";
	/**
	 * The member named by the award message's chat_tag; the award button opens the chat with it.
	 */
	static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** A system account writes: {"text","attrs":{chat_name, chat_kind, chat_tag}}. */
	static void write(String from, String to, String text, String kind, String tag) throws Exception {
		// Builds the JSON by concatenation with no escaping, so text and from must hold no quote
		// or backslash. chat_kind and chat_tag are left out when null, and chat_tag goes as a
		// string; chat_name is the sender's id.
		new Peer(from).send(to, "{\"text\":\"" + text + "\",\"attrs\":{\"chat_name\":\"" + from + "\"" + (kind == null ? "" : ",\"chat_kind\":\"" + kind + "\"")
				+ (tag == null ? "" : ",\"chat_tag\":\"" + tag + "\"") + "}}");
	}

	/** Opens the conversation with user from the main screen's message page. */
	static Activity open(AppHost host, NearServiceActivity main, String user) {
		// Scans the adapter rather than the visible children, so rows off screen are found too;
		// each matching conversation gets a click with a freshly built row view.
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			if (user.equals(((com.easemob.chat.EMConversation) messages.getAdapter().getItem(i)).getUserName())) {
				messages.performItemClick(messages.getAdapter().getView(i, null, messages), i, i);
			}
		}
		return host.runUntil(SystemMsgActivity.class, 5000);
	}

	/** Taps message i of the system message list (the list has a header row). */
	static View tap(Activity screen, int i) {
		// Position i + 1 skips the header row. The row is built from the adapter, clicked, and
		// returned so the caller can read its texts.
		ListView list = (ListView) screen.findViewById(R.id.system_message_list);
		View row = list.getAdapter().getView(i + 1, null, list);
		list.performItemClick(row, i + 1, 0);
		return row;
	}

	static void waitForToast(AppHost host, String text) {
		// Polls up to 100 steps of 50 ms and asserts afterwards, so a timeout fails by comparing
		// the expected text with the last toast.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemMessagesActOnTheirButtonsAndAreFound() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), CUSTOMER);
		AppHost host = new AppHost();
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		// Four messages from two accounts: admin sends a coupon (with its tag), an update and an
		// href whose tag is the URL; award's tag names TECH.
		write("admin", CUSTOMER, "送你一张优惠券", "usecoupon", "80011005");
		write("admin", CUSTOMER, "新版本", "update", null);
		write("admin", CUSTOMER, "帮助", "href", "http://mobile.service.example/help.html");
		write("award", CUSTOMER, "小芳获得了奖励", null, TECH);
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		// Waits for both conversations, admin and award, to appear.
		for (int i = 0; i < 100 && messages.getAdapter().getCount() < 2; i++) {
			host.run(50);
		}
		host.run(500);

		Activity admin = open(host, main, "admin");
		assertEquals("admin", ((TextView) admin.findViewById(R.id.system_message_title)).getText().toString());
		// Tapping the coupon message opens a confirm dialog; sure uses the coupon, and a toast
		// reports it.
		View coupon = tap(admin, 0);
		assertEquals("送你一张优惠券", ((TextView) coupon.findViewById(R.id.sys_msg_content)).getText().toString());
		assertEquals("使用优惠券", ((TextView) coupon.findViewById(R.id.sys_msg_button)).getText().toString());
		Dialog use = ShadowDialog.getLatestDialog();
		assertEquals("你是否要现在使用此优惠券?", ((TextView) use.findViewById(R.id.dialog_message)).getText().toString());
		use.findViewById(R.id.dialog_sure).performClick();
		waitForToast(host, "优惠券“足疗八折券”使用成功");

		// The update message's tap checks the version and reports it by toast.
		assertEquals("点击获取更新", ((TextView) tap(admin, 1).findViewById(R.id.sys_msg_button)).getText().toString());
		waitForToast(host, "你走在时代前列！已经是最新版app啦！");

		// The href message passes its tag as the url extra of WebHelpActivity.
		tap(admin, 2);
		WebHelpActivity web = host.runUntil(WebHelpActivity.class, 5000);
		assertEquals("http://mobile.service.example/help.html", web.getIntent().getStringExtra("url"));
		web.finish();
		// Finishing both screens returns to the main screen, so open() can use its list again.
		admin.finish();
		host.run(200);

		// the award's button opens the chat with the member it names
		Activity award = open(host, main, "award");
		assertEquals("点击立即聊天", ((TextView) tap(award, 0).findViewById(R.id.sys_msg_button)).getText().toString());
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals(TECH, chat.getIntent().getStringExtra("userId"));
		chat.finish();
		award.finish();
		host.run(200);

		// message search: the conversations whose name holds the text
		main.findViewById(R.id.main_msg_search).performClick();
		SearchActivity search = host.runUntil(SearchActivity.class, 5000);
		((TextView) search.findViewById(R.id.search_edit)).setText("awa");
		ListView found = (ListView) search.findViewById(R.id.search_find_list);
		// The text "awa" matches only the award conversation.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		// The search result opens SystemMsgActivity for the award account.
		assertEquals("award", host.runUntil(SystemMsgActivity.class, 5000).getIntent().getStringExtra("userId"));
	}

	@Test
	public void aNewMemberSetsItsReferrerFromTheSystemMessage() throws Exception {
		AppHost host = new AppHost();
		// register creates a new member and returns its main screen; Common.getGuid(main) gives
		// that member's id.
		NearServiceActivity main = ChatActivityTest.register(host, "阿宁");
		// A linkcode message without a tag asks the new member for a referrer.
		write("admin", Common.getGuid(main), "填写推荐人", "linkcode", null);
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		for (int i = 0; i < 100 && messages.getAdapter().getCount() < 1; i++) {
			host.run(50);
		}
		host.run(300);
		Activity admin = open(host, main, "admin");
		// The button is visible because no referrer is set yet; the tap opens an input dialog.
		assertEquals(View.VISIBLE, tap(admin, 0).findViewById(R.id.sys_msg_button).getVisibility());
		Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.dialog_input_name)).setText("1005");
		// The referrer's member id is typed in and sent with sure.
		input.findViewById(R.id.dialog_sure).performClick();
		waitForToast(host, "输入成功");
		// The referrer's name becomes the user's link man, and the admin conversation ends with no
		// messages.
		assertEquals("老王", App.getInstance().getUserInfo().getLinkMan());
		assertEquals(0, EMChatManager.getInstance().getConversation("admin").getMsgCount());
	}
}
