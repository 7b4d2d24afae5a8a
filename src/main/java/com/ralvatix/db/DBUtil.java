/*
 * Wraps DBHelper for the file named guozuyin at version 1: open creates the helper on first call
 * and returns a writable handle, and close shuts both the handle and the helper.
 */
package com.ralvatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBUtil {
	private DBHelper dbhelper = null;
	private Context context;

	public DBUtil(Context context) {
		this.context = context;
	}

	public SQLiteDatabase open() {
		if (dbhelper == null) {
			dbhelper = new DBHelper(context, "guozuyin", null,1);
		}
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db;
	}

	public void close(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
		if (dbhelper != null) {
			dbhelper.close();
		}
	}

}
