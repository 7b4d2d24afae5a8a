/*
 * Keeps member records both in an in-memory list and in the TAB_MEMBERINFO table, converting
 * between MemberInfoBean objects and rows. Reads use the list when it is non-empty and otherwise
 * fall back to a full table query. Replacing the list swaps it in at once, then rewrites the table
 * on a background thread by deleting every row and inserting the new ones. Each database method
 * recreates the DBUtil helper if null, opens a database, runs one statement and closes through the
 * helper in finally, turning exceptions into null or -1.
 */
package com.ralvatix.db.TabUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvatix.data.bean.MemberInfoBean;
import com.ralvatix.db.DBUtil;
import com.ralvatix.db.TableUtil.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class TabMemberInfoUtil {
	/**
	 * Cache filled only by setAllmemberList; queries never store their results here.
	 */
	public List<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
	private DBUtil util;
	private Context context;

	public List<MemberInfoBean> getAllmemberList() {
		// A non-empty cache wins; otherwise every call queries the table without storing the
		// result, and an empty table gives null.
		if (memberList != null && memberList.size() > 0) {
			return memberList;
		} else {
			List<MemberInfoBean> list = queryAllMember();
			return list;
		}

	}

	public TabMemberInfoUtil(Context context) {
		super();
		this.context = context;
		if (this.util == null) {
			this.util = new DBUtil(context);
		}
	}

	public void setAllmemberList(final List<MemberInfoBean> members) {
		// The caller's list object itself becomes the cache, so later changes the caller makes to
		// it show here too; setting null sends reads back to the database.
		memberList = members;

		// The thread runs delete then insert without the caller waiting, so a database read in
		// between can see the old rows or none; a null list clears the table and insertMembers
		// then returns -1.
		new Thread(new Runnable() {

			@Override
			public void run() {
				deleteAllGroup();
				insertMembers(members);
			}
		}).start();
	}

	/**
	 * Copies 18 member columns of the cursor's current row into a new bean, and a null cursor
	 * yields null.
	 */
	private MemberInfoBean cursor2MemberInfoBean(Cursor cur) {
		MemberInfoBean memberInfoBean = null;
		if (cur != null) {
			memberInfoBean = new MemberInfoBean();
			memberInfoBean.setBluetooth_id(cur.getString(cur
					.getColumnIndex(MemberInfo.BLUETOOTH_ID)));
			memberInfoBean
					.setDistance(cur.getString(cur
							.getColumnIndex(MemberInfo.DISTANCE)));
			memberInfoBean.setFans_num(cur.getString(cur
					.getColumnIndex(MemberInfo.FANS_NUM)));
			memberInfoBean.setFocus_num(cur.getString(cur
					.getColumnIndex(MemberInfo.FOCUS_NUM)));
			memberInfoBean.setGifts_num(cur.getString(cur
					.getColumnIndex(MemberInfo.GIFTS_NUM)));
			memberInfoBean.setImage_path(cur.getString(cur
					.getColumnIndex(MemberInfo.IMAGE_PATH)));
			memberInfoBean.setLink_man_id(cur.getString(cur
					.getColumnIndex(MemberInfo.LINK_MAN_ID)));
			memberInfoBean.setLink_man_name(cur.getString(cur
					.getColumnIndex(MemberInfo.LINK_MAN_NAME)));
			memberInfoBean.setMember_id(cur.getString(cur
					.getColumnIndex(MemberInfo.MEMBER_ID)));
			memberInfoBean.setMember_name(cur.getString(cur
					.getColumnIndex(MemberInfo.MEMBER_NAME)));
			memberInfoBean.setMember_type(cur.getString(cur
					.getColumnIndex(MemberInfo.MEMBER_TYPE)));
			memberInfoBean.setMobile_guid(cur.getString(cur
					.getColumnIndex(MemberInfo.MOBILE_GUID)));
			memberInfoBean.setV_score(cur.getString(cur
					.getColumnIndex(MemberInfo.V_SCORE)));
			memberInfoBean.setV_totle(cur.getString(cur
					.getColumnIndex(MemberInfo.V_TOTLE)));
			memberInfoBean.setSignature(cur.getString(cur
					.getColumnIndex(MemberInfo.SIGNATURE)));
			memberInfoBean.setShop_addr(cur.getString(cur
					.getColumnIndex(MemberInfo.SHOP_ADDR)));
			memberInfoBean.setShop_id(cur.getString(cur
					.getColumnIndex(MemberInfo.SHOP_ID)));
			memberInfoBean.setShop_name(cur.getString(cur
					.getColumnIndex(MemberInfo.SHOP_NAME)));

		}
		return memberInfoBean;
	}

	/**
	 * Writes the same 18 columns back, leaving _id and the other MemberInfo columns out; a null
	 * bean gives null values.
	 */
	private ContentValues memberInfoBean2ContentValues(
			MemberInfoBean memberInfoBean) {
		ContentValues values = null;
		if (memberInfoBean != null) {
			values = new ContentValues();
			values.put(MemberInfo.BLUETOOTH_ID,
					memberInfoBean.getBluetooth_id());
			values.put(MemberInfo.DISTANCE, memberInfoBean.getDistance());
			values.put(MemberInfo.FANS_NUM, memberInfoBean.getFans_num());
			values.put(MemberInfo.FOCUS_NUM, memberInfoBean.getFocus_num());
			values.put(MemberInfo.GIFTS_NUM, memberInfoBean.getGifts_num());
			values.put(MemberInfo.IMAGE_PATH, memberInfoBean.getImage_path());
			values.put(MemberInfo.LINK_MAN_ID, memberInfoBean.getLink_man_id());
			values.put(MemberInfo.LINK_MAN_NAME,
					memberInfoBean.getLink_man_name());
			values.put(MemberInfo.MEMBER_ID, memberInfoBean.getMember_id());
			values.put(MemberInfo.MEMBER_NAME, memberInfoBean.getMember_name());
			values.put(MemberInfo.SHOP_NAME, memberInfoBean.getShop_name());
			values.put(MemberInfo.SHOP_ID, memberInfoBean.getShop_id());
			values.put(MemberInfo.SHOP_ADDR, memberInfoBean.getShop_addr());
			values.put(MemberInfo.SIGNATURE, memberInfoBean.getSignature());
			values.put(MemberInfo.V_TOTLE, memberInfoBean.getV_totle());
			values.put(MemberInfo.V_SCORE, memberInfoBean.getV_score());
			values.put(MemberInfo.MOBILE_GUID, memberInfoBean.getMobile_guid());
			values.put(MemberInfo.MEMBER_TYPE, memberInfoBean.getMember_type());
		}
		return values;
	}

	public List<MemberInfoBean> queryAllMember() {
		List<MemberInfoBean> allMembers = null;
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = util.open();
			cur = db.query(MemberInfo.TABLE_NAME, null, null, null, null, null,
					null);
			// The list is created only when at least one row exists, so an empty table returns
			// null rather than an empty list.
			if (cur.moveToFirst()) {
				allMembers = new ArrayList<MemberInfoBean>();
				do {
					MemberInfoBean member = cursor2MemberInfoBean(cur);
					allMembers.add(member);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// On failure this returns null or the rows read so far, after finally closes the
			// cursor and database.
			return allMembers;

		} finally {
			if (cur != null) {
				cur.close();
			}
			if (util != null) {
				util.close(db);
			}
		}
		return allMembers;
	}

	public long insertMembers(List<MemberInfoBean> groups) {
		long count = 0;
		SQLiteDatabase db = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = this.util.open();

			// A null list throws here, and the catch turns that into -1.
			int size = groups.size();
			for (int i = 0; i < size; i++) {
				MemberInfoBean group = groups.get(i);
				ContentValues values = memberInfoBean2ContentValues(group);

				// Only rows whose insert returns an id above zero are counted, and a rejected row
				// does not stop the loop, so three beans with one rejected give 2.
				if (db.insert(MemberInfo.TABLE_NAME, null, values) > 0) {
					count++;
				}
			}

		} catch (Exception e) {
			return -1;
		} finally {
			if (util != null) {

				util.close(db);
			}
		}

		return count;
	}

	public long insertMemberInfo(MemberInfoBean memberInfoBean) {
		long count = 0;
		SQLiteDatabase db = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = this.util.open();

			ContentValues values = memberInfoBean2ContentValues(memberInfoBean);
			// Returns the new row id, or -1 when the row is rejected or an exception occurs.
			count = db.insert(MemberInfo.TABLE_NAME, null, values);

		} catch (Exception e) {
			return -1;
		} finally {
			if (util != null) {

				util.close(db);
			}
		}
		return count;
	}

	public int deleteAllGroup() {
		int count = 0;
		SQLiteDatabase db = null;

		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = util.open();
			// Clears the whole member table and returns the number of rows removed;
			// setAllmemberList calls it before the bulk insert.
			count = db.delete(MemberInfo.TABLE_NAME, null, null);
		} catch (Exception e) {
			return -1;
		} finally {
			if (util != null) {
				util.close(db);
			}
		}
		return count;
	}

	public int updateMemberInfoBean(MemberInfoBean memberInfoBean) {
		int count = 0;
		SQLiteDatabase db = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = util.open();
			ContentValues values = memberInfoBean2ContentValues(memberInfoBean);
			// Matches rows by member_id and overwrites all 18 mapped columns of each, member_id
			// included.
			String whereClause = MemberInfo.MEMBER_ID + "=?";

			count = db.update(MemberInfo.TABLE_NAME, values, whereClause,
					new String[] { String.valueOf(memberInfoBean.getMember_id()) });

		} catch (Exception e) {
			return -1;
		} finally {
			if (util != null) {

				util.close(db);
			}
		}
		return count;

	}

}
