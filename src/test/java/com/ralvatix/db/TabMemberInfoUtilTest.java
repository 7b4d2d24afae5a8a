/*
 * Writes two members through one TabMemberInfoUtil and reads them back through a new instance, so
 * the data must come from the database and not from the first object. The read is polled with real
 * sleeps instead of being assumed complete as soon as setAllmemberList returns.
 */
package com.ralvatix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralvatix.data.bean.MemberInfoBean;
import com.ralvatix.db.TabUtils.TabMemberInfoUtil;

@RunWith(RobolectricTestRunner.class)
public class TabMemberInfoUtilTest {

	@Test
	public void radarMembersAreReadBackFromTheDatabase() throws Exception {
		// Builds members 1 and 2 with distances i * 100 as strings, "100" and "200".
		List<MemberInfoBean> members = new ArrayList<MemberInfoBean>();
		for (int i = 1; i <= 2; i++) {
			MemberInfoBean member = new MemberInfoBean();
			member.setMember_id(String.valueOf(i));
			member.setMember_name("技师" + i);
			member.setDistance(i * 100 + "");
			members.add(member);
		}
		new TabMemberInfoUtil(RuntimeEnvironment.getApplication()).setAllmemberList(members);

		TabMemberInfoUtil later = new TabMemberInfoUtil(RuntimeEnvironment.getApplication());
		List<MemberInfoBean> read = null;
		// Uses Thread.sleep rather than host time, up to 100 steps of 50 ms, until two rows come
		// back.
		for (int i = 0; i < 100 && (read == null || read.size() < 2); i++) {
			Thread.sleep(50);
			read = later.getAllmemberList();
		}
		assertNotNull(read);
		assertEquals(2, read.size());
		// The check expects rows in insert order: index 1 holds member 2 with distance "200".
		assertEquals("技师2", read.get(1).getMember_name());
		assertEquals("200", read.get(1).getDistance());
	}
}
