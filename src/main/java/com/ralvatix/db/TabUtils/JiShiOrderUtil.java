/*
 * Stores and reads order records in the TAB_JISHIORDER table, converting between JiShiOrderBean
 * objects and table rows. Each public method recreates the DBUtil helper if it is null, opens a
 * database, runs one query, insert or delete, and passes the database back to the helper's close
 * in a finally block. Errors are swallowed: reads return whatever bean was built so far, and
 * writes return -1. Updating deletes every row and then inserts the new one, so after a successful
 * update the table holds just that order.
 */
package com.ralvatix.db.TabUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvatix.data.bean.JiShiOrderBean;
import com.ralvatix.db.DBUtil;
import com.ralvatix.db.TableUtil.JiShiOrder;

public class JiShiOrderUtil {

	public JiShiOrderBean jiShiOrderBean;
	private DBUtil util;
	private Context context;

	public JiShiOrderUtil(Context context) {
		super();
		this.context = context;
		if (this.util == null) {
			this.util = new DBUtil(context);
		}
	}

	/**
	 * Copies the five order columns of the cursor's current row into a new bean, and a null cursor
	 * yields null; the cursor must already sit on a row.
	 */
	private JiShiOrderBean cursor2JiShiOrderBean(Cursor cur) {
		JiShiOrderBean jiShiOrderBean = null;
		if (cur != null) {
			jiShiOrderBean = new JiShiOrderBean();
			jiShiOrderBean.setOrderProName(cur.getString(cur
					.getColumnIndex(JiShiOrder.ORDERPRONAME)));
			jiShiOrderBean
					.setOrderRoom(cur.getString(cur
							.getColumnIndex(JiShiOrder.ORDERROOM)));
			jiShiOrderBean.setOrderStartTime(cur.getString(cur
					.getColumnIndex(JiShiOrder.ORDERSTARTTIME)));
			jiShiOrderBean.setOrderTime(cur.getString(cur
					.getColumnIndex(JiShiOrder.ORDERTIME)));
			jiShiOrderBean.setOrderType(cur.getString(cur
					.getColumnIndex(JiShiOrder.ORDERTYPE)));
		}
		return jiShiOrderBean;
	}

	/**
	 * Puts the same five columns into ContentValues, leaving _id out, and returns null for a null
	 * bean.
	 */
	private ContentValues jiShiOrder2ContentValues(
			JiShiOrderBean jiShiOrderBean) {
		ContentValues values = null;
		if (jiShiOrderBean != null) {
			values = new ContentValues();

			values.put(JiShiOrder.ORDERTYPE, jiShiOrderBean.getOrderType());
			values.put(JiShiOrder.ORDERTIME, jiShiOrderBean.getOrderTime());
			values.put(JiShiOrder.ORDERSTARTTIME,
					jiShiOrderBean.getOrderStartTime());
			values.put(JiShiOrder.ORDERROOM, jiShiOrderBean.getOrderRoom());
			values.put(JiShiOrder.ORDERPRONAME,
					jiShiOrderBean.getOrderProName());
		}
		return values;
	}

	public JiShiOrderBean queryFirstUserInfo() {
		JiShiOrderBean jiShiOrderBean = null;
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = util.open();
			cur = db.query(JiShiOrder.TABLE_NAME, null, null, null, null, null,
					null);
			// Each row overwrites jiShiOrderBean, so with rows A then B the method returns B's
			// data; an empty table returns null.
			if (cur.moveToFirst()) {
				do {

					jiShiOrderBean = cursor2JiShiOrderBean(cur);

				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// On failure this returns null or the last bean built, and the finally block still
			// closes the cursor and database first.
			return jiShiOrderBean;

		} finally {
			if (cur != null) {
				cur.close();
			}
			if (util != null) {
				util.close(db);
			}
		}
		return jiShiOrderBean;
	}

	public long insertJiShiOrderBean(JiShiOrderBean jiShiOrderBean) {
		long count = 0;
		SQLiteDatabase db = null;
		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = this.util.open();

			ContentValues values =jiShiOrder2ContentValues(jiShiOrderBean);
			// SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected.
			count = db.insert(JiShiOrder.TABLE_NAME,
					null, values);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("insertUserInfo" + e.getMessage());
			return -1;
		} finally {
			if (util != null) {
				util.close(db);
			}
		}

		return count;
	}

	public int deleteAllJiShiOrder() {
		int count = 0;
		SQLiteDatabase db = null;

		try {
			if (this.util == null) {
				this.util = new DBUtil(context);
			}
			db = util.open();

			// A null where clause deletes every row and returns how many were removed.
			count = db.delete(JiShiOrder.TABLE_NAME, null, null);

		} catch (Exception e) {
			return -1;
		} finally {
			if (util != null) {
				util.close(db);
			}
		}
		return count;
	}

	public int updateJiShiOrderBean(JiShiOrderBean jiShiOrderBean) {
		// The delete result is ignored, and the insert's long row id is narrowed to int, so -1
		// still signals failure.
		this.deleteAllJiShiOrder();
		return (int) this.insertJiShiOrderBean(jiShiOrderBean);

	}
}
