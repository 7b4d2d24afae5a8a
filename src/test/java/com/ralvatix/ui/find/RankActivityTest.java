/*
 * Robolectric test that signs in as member 1001 and goes from the third main tab through the
 * invite page to the invite ranking. It checks the first listed inviter, that inviter's invite
 * count, and the member's own place in the ranking.
 */
package com.ralvatix.ui.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.ShareActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;

/** The invite ranking, from the invite page. */
@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {
	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	@Test
	public void inviteRankingListsTheInvitersAndMyPlace() {
		Common.setGuid(RuntimeEnvironment.getApplication(), "5f2b8c1e-4a7d-4e19-9b3c-000000001001");
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab3).performClick();
		main.findViewById(R.id.find_invate).performClick();
		host.runUntil(ShareActivity.class, 5000).findViewById(R.id.btn_rank).performClick();
		RankActivity rank = host.runUntil(RankActivity.class, 5000);
		ListView list = (ListView) rank.findViewById(R.id.socre_record_list);
		// Waits on child views rather than the adapter, for up to 100 steps of 50. Child 0 is the
		// header, so the first ranked row is child 1.
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			host.run(50);
		}
		// 小芳 invited both shop managers
		TextView first = (TextView) list.getChildAt(1).findViewById(R.id.score_redcord_name);
		assertEquals("小芳", first.getText().toString());
		String line = ((TextView) list.getChildAt(1).findViewById(R.id.score_record_time)).getText().toString();
		assertTrue(line, line.startsWith("邀请:2人"));
		// record_total holds the signed-in member's own place in the ranking, which must be 1
		// here.
		assertEquals("1", ((TextView) rank.findViewById(R.id.record_total)).getText().toString());
	}
}
