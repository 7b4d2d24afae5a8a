/*
 * Keeps one shared SQLite helper, built from the application context, for a file and table both
 * named jishi_shop that stores a shop's coordinates, phone and shop id per guid. getInstance
 * creates the helper on first use; getDatabase caches a writable handle and reopens it when
 * closed. insertIntoData replaces the row for a guid by deleting it and then inserting the new
 * values.
 */
package com.ralvatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvatix.chat.App;
import com.umeng.analytics.MobclickAgent;

public class JishiShopInfo extends SQLiteOpenHelper {

    private static final String TABLE = "jishi_shop";
    private static JishiShopInfo instance;
    private SQLiteDatabase db;

    public static JishiShopInfo getInstance() {
        if (instance == null) {
            instance = new JishiShopInfo(App.getInstance());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
        return db;
    }

    private JishiShopInfo(Context context) {
        super(context, TABLE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A failure creating the table is printed and reported through MobclickAgent instead of
        // thrown, so the helper still opens and later inserts find no table.
        try {
            sqLiteDatabase.execSQL("create table jishi_shop (guid varchar(100) ," +
                    " longitude double," +
                    " latitude double ," +
                    " _tel varchar(100) ," +
                    " shop_id varchar(100))");
        } catch (SQLiteException e) {
            e.printStackTrace();
            MobclickAgent.reportError(App.getInstance(), "创建jishi_shop数据库出错" + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Deleting every row with this guid before inserting keeps at most one row per guid as long as
     * all writes go through here; this method uses getWritableDatabase directly rather than the
     * cached handle.
     */
    public void insertIntoData(String guid , double longitude , double latitude, String tel, String shopID) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, "guid = ?", new String[]{guid});
        ContentValues content = new ContentValues(5);
        content.put("guid", guid);
        content.put("longitude", longitude);

        content.put("latitude", latitude);
        content.put("_tel", tel);
        content.put("shop_id" , shopID);
        db.insert(TABLE, null, content);
    }
}
