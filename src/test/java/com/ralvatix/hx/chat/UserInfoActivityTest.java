/*
 * Drives a chat partner's profile screen as the customer. start stores the guid and launches the
 * app. openProfile then clicks the first row of the main list, waits for the chat to know its
 * partner and opens the profile from the chat's top button, so start must run first. Follow and
 * blacklist are toggled through the check boxes in the more dialog. Their effect is read from the
 * chat's shown user and from whether a message sent through the backend's send action arrives. The
 * wall test votes on pages of the wall pager and plays its video.
 */
package com.ralvatix.hx.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.net.URLEncoder;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.ShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.ui.tools.ShareToFriend;

/** A chat partner's profile from the chat's top button, and her wall. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	/** Customer 老王, who follows technician 小芳 (the nearest one, first in the main list). */
	private static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	/**
	 * host and main are set by start and chat by openProfile. back, peerWrites and the asserts
	 * read them, so start runs first in each test.
	 */
	private AppHost host;
	private NearServiceActivity main;
	private MyChatCopy chat;

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void start() {
		Common.setGuid(RuntimeEnvironment.getApplication(), CUSTOMER);
		host = new AppHost().launch();
		main = host.runUntil(NearServiceActivity.class, 20000);
	}

	/** Taps 小芳 on the main screen, waits for the chat to know her, taps its top button. */
	private UserInfoActivity openProfile() {
		ListView list = (ListView) main.findViewById(R.id.jishi_list);
		// Waits on child views rather than the adapter count, because the click needs a row view
		// to pass.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			host.run(50);
		}
		list.performItemClick(list.getChildAt(0), 0, 0);
		chat = host.runUntil(MyChatCopy.class, 5000);
		// Up to 5 s for getShowUser to be set. The asserts below read the follow and blacklist
		// state from that same object.
		for (int i = 0; i < 100 && chat.getShowUser() == null; i++) {
			host.run(50);
		}
		chat.findViewById(R.id.top_call).performClick();
		return host.runUntil(UserInfoActivity.class, 5000);
	}

	/** Closes the profile and the chat. */
	private void back(UserInfoActivity info) {
		info.findViewById(R.id.top_back).performClick();
		host.run(100);
		// Once the profile has closed the chat is on top again, and its back returns to the main
		// screen.
		host.top().findViewById(R.id.top_back).performClick();
		host.runUntil(NearServiceActivity.class, 5000);
	}

	private CheckBox more(UserInfoActivity info, int box) {
		info.findViewById(R.id.tv_show_user_more).performClick();
		// Each call clicks the more button again and returns the box from the newest dialog, so a
		// box taken from an earlier call may belong to a dialog no longer shown.
		return (CheckBox) ShadowDialog.getLatestDialog().findViewById(box);
	}

	private void peerWrites(String text) throws Exception {
		// Calls the backend's send action with the partner as sender and the customer as receiver,
		// the message JSON URL-encoded as UTF-8. It then allows 1500 ms for delivery.
		new URL("http://service.example/im.aspx?action=send&from=" + TECH + "&to=" + CUSTOMER + "&msg="
				+ URLEncoder.encode("{\"text\":\"" + text + "\"}", "UTF-8")).openStream().close();
		host.run(1500);
	}

	private String lastFromPeer() {
		EMMessage last = EMChatManager.getInstance().getConversation(TECH).getLastMessage();
		// Returns null when the conversation has no messages. The last body is cast to a text
		// body, which throws for any other kind.
		return last == null ? null : ((TextMessageBody) last.getBody()).getMessage();
	}

	@Test
	public void profileShowsThePartnerAndFollowsBlacklistsCallsAndShares() throws Exception {
		start();
		UserInfoActivity info = openProfile();
		assertEquals("小芳", text(info, R.id.top_title));
		assertEquals("用心服务每一位客人", text(info, R.id.dialog_head_sign));
		assertEquals("工号:08", text(info, R.id.dialog_head_workid));
		assertEquals("足道养生馆", text(info, R.id.dialog_head_shop_name));
		assertEquals("北京市东城区东单北大街18号", text(info, R.id.dialog_head_address));
		// The follower count is kept: unfollowing must lower it by one and following again must
		// restore it. The gift number below is parsed only to prove it is numeric.
		int fans = Integer.parseInt(text(info, R.id.dialog_care_number));
		Integer.parseInt(text(info, R.id.dialog_gift_number));
		GridView wall = (GridView) info.findViewById(R.id.gv_friends_wall);
		for (int i = 0; i < 100 && wall.getAdapter().getCount() == 0; i++) {
			host.run(50);
		}
		// At least five wall entries once loaded.
		assertTrue(wall.getAdapter().getCount() >= 5);

		CheckBox follow = more(info, R.id.cb_userinfo_attention);
		// Already followed at the start, so the box carries its unfollow label.
		assertTrue(follow.isChecked());
		assertEquals("取消关注", follow.getText().toString());
		follow.performClick();
		host.run(1000);
		more(info, R.id.cb_userinfo_blacklist).performClick();
		host.run(1000);
		// Both changes show on the chat's shown user, the same object the chat holds.
		assertFalse(chat.getShowUser().isFocus());
		assertTrue(chat.getShowUser().isBlacklist());
		// blacklisted, her messages no longer come
		peerWrites("在吗");
		// Checks only that the latest message is not this one, since an older message may still be
		// last.
		assertFalse("在吗".equals(lastFromPeer()));
		back(info);

		// Toasts are cleared so the null check below shows that reopening the profile raises none.
		ShadowToast.reset();
		info = openProfile();
		// Example: a count of 10 before the unfollow must now read 9.
		assertEquals(String.valueOf(fans - 1), text(info, R.id.dialog_care_number));
		follow = more(info, R.id.cb_userinfo_attention);
		CheckBox black = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_userinfo_blacklist);
		assertFalse(follow.isChecked());
		assertTrue(black.isChecked());
		assertEquals("关注", follow.getText().toString());
		assertEquals("取消拉黑", black.getText().toString());
		assertNull(ShadowToast.getLatestToast());
		follow.performClick();
		host.run(1000);
		more(info, R.id.cb_userinfo_blacklist).performClick();
		host.run(1000);
		peerWrites("在吗");
		// Unblocked again, so the same text now arrives as the latest message.
		assertEquals("在吗", lastFromPeer());
		back(info);

		info = openProfile();
		assertEquals(String.valueOf(fans), text(info, R.id.dialog_care_number));
		assertTrue(more(info, R.id.cb_userinfo_attention).isChecked());
		assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_userinfo_blacklist)).isChecked());
		ShadowDialog.getLatestDialog().dismiss();

		View call = info.findViewById(R.id.head_call);
		call.performClick();
		// The button is disabled on the click itself, before any answer arrives.
		assertFalse(call.isEnabled());
		host.run(1000);
		assertEquals("已通知店里呼叫小芳", ShadowToast.getTextOfLatestToast());

		info.findViewById(R.id.dialog_head_address).performClick();
		BaiduMapActi map = host.runUntil(BaiduMapActi.class, 5000);
		assertTrue(text(map, R.id.bmapView).contains("116.4176, 39.9149"));
		map.finish();
		info.findViewById(R.id.dialog_head_shop_name).performClick();
		ShopActivity shop = host.runUntil(ShopActivity.class, 5000);
		assertEquals("足道养生馆", text(shop, R.id.top_title));
		shop.finish();
		host.run(100);

		// the device has a storage card, and its media store takes a file's path (as it did then)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a media provider whose insert hands back the uri it was given and whose other
		// calls return null or 0.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return uri; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
		});
		info.findViewById(R.id.show_share_gzy).performClick();
		Dialog card = ShadowDialog.getLatestDialog();
		assertEquals("小芳", ((TextView) card.findViewById(R.id.mingpian_name)).getText().toString());
		host.run(100);
		card.findViewById(R.id.mingpian_sure_share).performClick();
		ShareToFriend share = host.runUntil(ShareToFriend.class, 5000);
		// The share screen receives the partner's guid as its guid extra.
		assertEquals(TECH, share.getIntent().getStringExtra("guid"));
	}

	@Test
	public void wallPagesVotesAndPlaysTheVideo() {
		start();
		UserInfoActivity info = openProfile();
		GridView grid = (GridView) info.findViewById(R.id.gv_friends_wall);
		for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
			host.run(50);
		}
		int video = -1;
		// Finds the first wall entry whose check_type is 2; video stays -1 if there is none.
		for (int i = 0; i < UserInfoActivity.walls.length && video < 0; i++) {
			video = UserInfoActivity.walls[i].check_type == 2 ? i : -1;
		}
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		UserInfoWallActivity wall = host.runUntil(UserInfoWallActivity.class, 5000);
		assertEquals("照片墙", text(wall, R.id.top_title));
		ViewPager pager = (ViewPager) wall.findViewById(R.id.user_show_wall);
		// Picks a page that is not the video: page 1 when the video is at 0, otherwise page 0.
		int page = video == 0 ? 1 : 0;
		pager.setCurrentItem(page);
		host.run(100);
		int likes = UserInfoActivity.walls[page].good_num;
		assertEquals(String.valueOf(likes), text(wall, R.id.tv_praise_up));

		// Like, dislike, report and like again, each confirmed in its dialog and given 1 s.
		int[] buttons = {R.id.ll_praise_up, R.id.ll_praise_down, R.id.ll_user_report, R.id.ll_praise_up};
		for (int button : buttons) {
			wall.findViewById(button).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
			host.run(1000);
		}
		// one like per member: the second is refused with the backend's word
		assertEquals(String.valueOf(likes + 1), text(wall, R.id.tv_praise_up));
		// Example: 12 likes before must read 13 after, since the second like is refused. The
		// dislike label is compared with the bad_num held in the static walls array at this
		// moment.
		assertEquals(String.valueOf(UserInfoActivity.walls[page].bad_num), text(wall, R.id.tv_praise_down));
		assertEquals("你已经赞过了", ShadowToast.getTextOfLatestToast());

		pager.setCurrentItem(video);
		host.run(200);
		View videoPage = null;
		// Searches the pager's present children for one holding vv_play; if several do, the last
		// match wins.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.vv_play) != null) {
				videoPage = pager.getChildAt(i);
			}
		}
		videoPage.performClick();
		VideoView player = (VideoView) videoPage.findViewById(R.id.vv_play);
		// Waits for the player to get a URI, which must be a file URI, so the video is played from
		// a local file.
		for (int i = 0; i < 100 && shadowOf(player).getVideoURIString() == null; i++) {
			host.run(50);
		}
		assertTrue(shadowOf(player).getVideoURIString().startsWith("file:"));
		assertTrue(player.isPlaying());
	}
}
