/*
 * Opens a separate SQLite file named ui_data at version 1 and, on first creation, makes one
 * ui_data table with a text column _ui and a primary key _id.
 */
package com.ralvatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UIDB extends SQLiteOpenHelper {
	public UIDB(Context context) {
		super(context, "ui_data", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table ui_data ( _ui varchar(10000) , _id integer AUTO_INCREMENT primary key)");
	}

	/**
	 * Does nothing, so raising the version keeps the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
