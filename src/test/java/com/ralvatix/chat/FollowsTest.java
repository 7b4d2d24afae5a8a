/*
 * Robolectric tests of the follow and fan lists, driven through an AppHost that launches the app
 * and runs its looper for set times. Each test stores a member guid before launch, waits for the
 * main screen and opens the fourth tab, then clicks through real views and dialogs, polling until
 * rows appear. The first test adds a follow from a chat's profile, then filters, unfollows, opens
 * a chat and reopens the list to see the backend kept the change. The second edits the backend
 * stub's member record, then checks the fans list, the cached head image, the search filter and
 * the chat it opens.
 */
package com.ralvatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.CareJishi;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.hx.chat.UserInfoActivity;
import com.ralvatix.stub.BackendServer;

/** My follows and my fans, from the my page. */
@RunWith(RobolectricTestRunner.class)
public class FollowsTest {
	/**
	 * Set by start() and used by the rest of the test.
	 */
	private AppHost host;

	@After
	public void signOut() {
		// Logs the chat service out after each test so the next test's start signs in afresh.
		EMChatManager.getInstance().logout();
	}

	/**
	 * The guid must be stored before launch, since the app reads it to decide which member starts;
	 * the wait allows 20000 ms for the main screen.
	 */
	private NearServiceActivity start(String guid) {
		Common.setGuid(RuntimeEnvironment.getApplication(), guid);
		host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		return main;
	}

	/**
	 * Reads only the rows currently laid out (getChildCount), not the whole adapter, so callers
	 * poll until the wanted row has been drawn.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.care_item_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void myFollowsListFiltersUnfollowsAndOpensTheChat() {
		NearServiceActivity main = start("5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		// 老王 follows 阿杰 from her profile
		ListView near = (ListView) main.findViewById(R.id.jishi_list);
		main.findViewById(R.id.main_tab1).performClick();
		int jie = -1;
		// Polls up to 100 × 50 ms; jie stays -1 until a row named 阿杰 is found, and the inner loop
		// keeps the last match.
		for (int i = 0; i < 100 && jie < 0; i++) {
			host.run(50);
			for (int j = 0; j < near.getChildCount(); j++) {
				jie = "阿杰".equals(((JishiInfo) near.getAdapter().getItem(j)).getJishiName()) ? j : jie;
			}
		}
		near.performItemClick(near.getChildAt(jie), jie, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		// The chat loads its user asynchronously; top_call is clicked only once getShowUser is
		// set.
		for (int i = 0; i < 100 && chat.getShowUser() == null; i++) {
			host.run(50);
		}
		chat.findViewById(R.id.top_call).performClick();
		host.runUntil(UserInfoActivity.class, 5000).findViewById(R.id.tv_show_user_more).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_userinfo_attention)).performClick();
		// 1000 ms lets the follow request finish; the two finishes close the profile, then the
		// chat, returning to the main screen.
		host.run(1000);
		host.top().finish();
		host.run(100);
		host.top().finish();

		host.runUntil(NearServiceActivity.class, 5000).findViewById(R.id.my_page_care).performClick();
		CareActivity cares = host.runUntil(CareActivity.class, 5000);
		ListView list = (ListView) cares.findViewById(R.id.care_list);
		for (int i = 0; i < 100 && !names(list).contains("阿杰"); i++) {
			host.run(50);
		}
		// The two earlier follows plus the new one must all be present.
		assertTrue(names(list).toString(), names(list).containsAll(java.util.Arrays.asList("小芳", "小雨", "阿杰")));
		int count = list.getChildCount();
		// The count label must equal the number of rows drawn.
		assertEquals(String.valueOf(count), ((TextView) cares.findViewById(R.id.cares_number)).getText().toString());

		((TextView) cares.findViewById(R.id.care_search)).setText("阿");
		host.run(100);
		// Searching "阿" leaves only the one name containing it.
		assertEquals(java.util.Arrays.asList("阿杰"), names(list));
		list.getChildAt(0).findViewById(R.id.care_cancel).performClick();
		// The unfollow takes effect only after confirming in the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		host.run(1000);
		assertFalse(names(list).contains("阿杰"));
		assertEquals(String.valueOf(count - 1), ((TextView) cares.findViewById(R.id.cares_number)).getText().toString());

		int yu = names(list).indexOf("小雨");
		list.performItemClick(list.getChildAt(yu), yu, 0);
		chat = host.runUntil(MyChatCopy.class, 5000);
		// The chat intent carries the row's guid as userId and its numeric member_id; for 小雨 both
		// end in 1003.
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001003", chat.getIntent().getStringExtra("userId"));
		assertEquals(1003, chat.getIntent().getIntExtra("member_id", 0));
		chat.finish();

		// the backend took the unfollow: a new list no longer has 阿杰
		cares.finish();
		host.run(100);
		// The top activity is the main screen again; a new CareActivity fetches the list from the
		// backend.
		host.top().findViewById(R.id.my_page_care).performClick();
		list = (ListView) host.runUntil(CareActivity.class, 5000).findViewById(R.id.care_list);
		host.run(1500);
		assertEquals(count - 1, list.getChildCount());
		assertFalse(names(list).contains("阿杰"));
	}

	@Test
	public void myFansListFiltersAndOpensTheChatAndLeavesMyFollowsAlone() {
		// Giving member 1005 an image_path makes the backend report a head image for 老王; it is
		// removed at 139 once the file exists.
		JsonObject wang = BackendServer.start().store.member("5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		wang.addProperty("image_path", "/upload/head/1005.png");
		// Signs in as member 1001, whose fans include 老王.
		NearServiceActivity main = start("5f2b8c1e-4a7d-4e19-9b3c-000000001001");
		// Snapshot of the follows, compared at 142 to show opening the fans list leaves them
		// unchanged.
		List<CareJishi> follows = App.getInstance().getCareJishis();
		main.findViewById(R.id.my_fans).performClick();
		FansActivity fans = host.runUntil(FansActivity.class, 5000);
		ListView list = (ListView) fans.findViewById(R.id.fans_list);
		for (int i = 0; i < 100 && !names(list).contains("老王"); i++) {
			host.run(50);
		}
		// a fan's head that is not on the device yet is fetched and kept
		File head = new File(Common.getCacheDir(fans, "head"), "5f2b8c1e-4a7d-4e19-9b3c-000000001005");
		for (int i = 0; i < 100 && !head.exists(); i++) {
			host.run(50);
		}
		wang.remove("image_path");
		assertTrue(head.exists());
		assertEquals(String.valueOf(list.getChildCount()), ((TextView) fans.findViewById(R.id.fans_number)).getText().toString());
		assertEquals(follows, App.getInstance().getCareJishis());

		((TextView) fans.findViewById(R.id.care_search)).setText("老王");
		host.run(100);
		assertEquals(java.util.Arrays.asList("老王"), names(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001005", chat.getIntent().getStringExtra("userId"));
		// Opening a chat from a fan row also finishes the fans screen.
		assertTrue(fans.isFinishing());
	}
}
