/*
 * Opens an SQLite file whose name and version come from the caller and, on first creation, builds
 * two tables: TAB_JISHIORDER with order fields and TAB_MEMBERINFO with member, location and shop
 * fields. Both use an autoincrement integer _id key and store every other column as varchar text,
 * including coordinates and counts. onUpgrade is empty, so raising the version leaves existing
 * tables and data unchanged.
 */
package com.ralvatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	// 记录集表--------------------------------------------------------------------------------
	private final String table1 = "create table TAB_JISHIORDER ("
			+ "_id integer primary key autoincrement not null, "
			+ "orderType varchar(10), " + "orderTime varchar(20), "
			+ "orderRoom varchar(30), " + "orderStartTime varchar(40), "
			+ "orderProName varchar(20))";
	//建ProFile猎品用户信息表--------------------------------------------------------------------------------
	private final String table2 = "create table TAB_MEMBERINFO ("
			+ "_id integer primary key autoincrement not null, "
			+ "bluetooth_id varchar(50), " 
			+ "distance varchar(50), "
			+ "fans_num varchar(10), "
			+ "focus_num varchar(10), "
			+ "gifts_num varchar(20), "
			+ "image_path varchar(80), "
			+ "latitude varchar(50), "
			+ "link_man_id varchar(50), "
			+ "link_man_name varchar(20), "
			+ "longitude varchar(20), "
			+ "member_id varchar(10), "
			+ "member_name varchar(20), "
			+ "member_type varchar(10), "
			+ "mobile_guid varchar(50), "
			+ "signature varchar(100), "
			+ "v_score varchar(20), "
			+ "v_totle varchar(20), "
			+ "shop_addr varchar(100), "
			+ "shop_name varchar(20), "
			+ "shop_id varchar(20))";
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// TAB_JISHIORDER is created before TAB_MEMBERINFO; neither statement uses if not exists,
		// so this relies on running only against a fresh file.
		db.execSQL(table1);
		db.execSQL(table2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
