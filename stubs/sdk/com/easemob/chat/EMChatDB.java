/*
 * Keeps each account's messages and blacklist in two SQLite tables, each keyed by an owner column
 * that comes from EMChatManager's current user (an empty string when signed out). init must run
 * before getInstance, which gives null until then. saveMessage replaces any row with the same
 * owner and msgid.
 */
package com.easemob.chat;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the IM SDK's message store: a SQLite file (emchat.db) in the app's databases
 * folder with the messages and the blacklist of each signed-in account.
 */
public class EMChatDB {
	private static EMChatDB instance;
	private final SQLiteOpenHelper helper;

	private EMChatDB(Context context) {
		helper = new SQLiteOpenHelper(context, "emchat.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table message (owner text, conversation text, msgid text, time integer, unread integer, json text, primary key (owner, msgid))");
				db.execSQL("create table blacklist (owner text, user text, primary key (owner, user))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	static synchronized void init(Context context) {
		instance = new EMChatDB(context);
	}

	public static synchronized EMChatDB getInstance() {
		return instance;
	}

	private static String owner() {
		String user = EMChatManager.getInstance().getCurrentUser();
		return user == null ? "" : user;
	}

	public void deleteMessage(String msgId) {
		helper.getWritableDatabase().delete("message", "owner=? and msgid=?", new String[] { owner(), msgId });
	}

	void saveMessage(String conversation, EMMessage message) {
		ContentValues values = new ContentValues();
		values.put("owner", owner());
		values.put("conversation", conversation);
		values.put("msgid", message.msgId);
		values.put("time", message.msgTime);
		values.put("unread", message.unread ? 1 : 0);
		try {
			values.put("json", message.toJson().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		helper.getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void markRead(String conversation) {
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		helper.getWritableDatabase().update("message", values, "owner=? and conversation=?", new String[] { owner(), conversation });
	}

	/** The signed-in account's conversations, messages in the order they were kept. */
	Hashtable<String, EMConversation> loadConversations() {
		Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
		Cursor cursor = helper.getReadableDatabase().rawQuery("select conversation, unread, json from message where owner=? order by rowid", new String[] { owner() });
		try {
			while (cursor.moveToNext()) {
				EMConversation conversation = conversations.get(cursor.getString(0));
				if (conversation == null) {
					conversation = new EMConversation(cursor.getString(0));
					conversations.put(conversation.getUserName(), conversation);
				}
				EMMessage message = EMMessage.fromJson(new JSONObject(cursor.getString(2)));
				message.unread = cursor.getInt(1) == 1;
				conversation.messages.add(message);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return conversations;
	}

	void addToBlackList(String user) {
		ContentValues values = new ContentValues();
		values.put("owner", owner());
		values.put("user", user);
		helper.getWritableDatabase().insertWithOnConflict("blacklist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	void removeFromBlackList(String user) {
		helper.getWritableDatabase().delete("blacklist", "owner=? and user=?", new String[] { owner(), user });
	}

	boolean isInBlackList(String user) {
		Cursor cursor = helper.getReadableDatabase().rawQuery("select 1 from blacklist where owner=? and user=?", new String[] { owner(), user });
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}
}
