/*
 * Stores chat-related data in a single SQLite file through one shared helper instance: user
 * profile rows, follow state, received gifts, and one message table per chat partner created on
 * demand. Callers get the helper from getInstance and then go through getDatabase, which keeps a
 * writable handle open and reopens it after choseDB closes everything. onCreate builds the full
 * schema for new installs, while onUpgrade picks a single branch by the stored version to bring an
 * older file to version 20. Most reads and writes key rows by a guid string, and several writes
 * update first and insert only when no row matched.
 */
package com.ralvatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvatix.common.Common;
import com.ralvatix.data.OfflineGift;
import com.yixia.camera.demo.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatDB extends SQLiteOpenHelper {

    public static final String CHAT_DB = "chat_message";
    /**
     * Raising this number makes Android call onUpgrade with the stored version, so a new version
     * needs a matching branch there; a file already at 20 runs no branch.
     */
    private static final int VERSION = 20;
    /**
     * Shared instance created by the first getInstance call and reused afterwards, keeping the
     * Context passed on that first call.
     */
    private static ChatDB mchatDB;
    /**
     * Cached handle returned by getDatabase; it stays null until first use and is replaced
     * whenever it is found closed.
     */
    private SQLiteDatabase db;

    private ChatDB(Context context) {
        super(context, CHAT_DB, null, VERSION);
    }

    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static ChatDB getInstance(Context context) {
        if (mchatDB == null) {
            mchatDB = new ChatDB(context);
        }
        return mchatDB;
    }

    /**
     * When the cached handle is missing or was closed, for example by choseDB, a fresh writable
     * database is fetched from the shared helper, so callers can keep using this after a close.
     */
    public SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            if (mchatDB != null) {
                db = mchatDB.getWritableDatabase();
            }
        }
        return db;
    }

    /**
     * Closes the cached handle and then the helper, printing and swallowing any exception. The
     * singleton itself survives, so a later getDatabase call opens the file again.
     */
    public void choseDB() {
        if (mchatDB != null) {
            try {
                if (db != null) {
                    db.close();
                }
                mchatDB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the six fixed tables for a fresh file; per-partner message tables are made later
        // by createTable. The head_image layout here must match the one recreated in onUpgrade so
        // new and upgraded installs end up with the same columns.
        db.execSQL("create table chat_message(chat_to varchat(200)," + "chat_name varchar(500),id integer)");
        db.execSQL("create table gift (gift integer , guid varchar(400),name varchar(200),time long)");
        db.execSQL("create table head_image (guid varchar(200),user_name varchar(200)," +
                "image_name varchar(500),video_name varchar(500),member_id integer,work_id " +
                "varchar(100),user_type integer , shop_name varchar(100),shop_address varchar" +
                "(1000))");
        db.execSQL("create table big_head (guid varchar(200),image_name varchar(200))");


        db.execSQL("create table is_care (guid varchar(200), is_care shot , gift integer , " +
                "care integer , _minute varchar(100))");

        db.execSQL("create table get_gift(guid  varchar(200) , gift_id integer ,  score integer )");
    }
    /**
     * Returns the image_name of the row whose guid equals memberId, or null when no row matches;
     * the loop overwrites on each row, so with duplicate guids the last one read wins.
     */
    public String getImageName(String memberId) {
        String imageName = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cs = db.rawQuery("select image_name from head_image where guid=?",new String[]{memberId});
        while (cs.moveToNext()) {
            imageName = cs.getString(0);
        }
        cs.close();
        return imageName;
    }

    /**
     * 存入用户头像及店铺信息到本地
     *
     * @param guid
     */
    public void insertImageInfo(String guid, String userName, String imageName, int memberID, String
            video, String workID, int type, String shopName, String shopAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("image_name", imageName);
        values.put("member_id", memberID);
        values.put("video_name", video);
        values.put("work_id", workID);
        values.put("user_type", type);
        values.put("shop_name", shopName);
        values.put("shop_address", shopAddress);
        // Update-then-insert: the row for guid is rewritten in place when it exists, and only when
        // zero rows changed is guid added to the values and a new row inserted, so repeated calls
        // for the same guid add no further rows.
        int i = db.update("head_image", values, "guid=?", new String[]{guid});
        if (i == 0) {
            values.put("guid", guid);
            db.insert("head_image", null, values);
        }
    }

    public void delImageInfo(String memberID) {
        getDatabase().delete("head_image", "guid=?", new String[]{memberID});
    }

    /**
     * The column name is joined into the SQL text while the value and guid are bound as
     * parameters, so columun must be an existing head_image column name or execSQL throws.
     */
    public void updateImageInfo(String memberID, String columun, String value) {
        getDatabase().execSQL("update head_image set " + columun + "= ? where guid = ?", new Object[]{value, memberID});
    }

    /**
     * Exactly one branch runs, chosen by the old version, and each branch takes that version
     * straight to the current schema rather than chaining. Example: a file at version 18 only
     * gains get_gift, while a file at version 16 takes the first branch and gets head_image
     * rebuilt plus big_head, is_care and get_gift created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 17) {
            // Copies every head_image row into parallel arrays before the table is dropped,
            // reading columns by position 0 to 5 of the old layout.
            Cursor cs = db.rawQuery("select * from head_image", new String[]{});
            String[] temguid = new String[cs.getCount()];
            String[] tempusername = new String[cs.getCount()];
            String[] tempimagename = new String[cs.getCount()];
            int[] tempmembertype = new int[cs.getCount()];
            String[] tempvideoname = new String[cs.getCount()];
            String[] tempworkid = new String[cs.getCount()];
            int i = 0;
            while (cs.moveToNext()) {
                Logger.d("up db " + cs.getString(1));
                temguid[i] = cs.getString(0);
                tempusername[i] = cs.getString(1);
                tempimagename[i] = cs.getString(2);
                tempvideoname[i] = cs.getString(3);
                // The int read from position 4 is kept in tempmembertype and later written to
                // member_id.
                tempmembertype [i] = cs.getInt(4);
                tempworkid[i] = cs.getString(5);
                i++;
            }
            cs.close();
            // After the drop, the table is recreated with the current layout, which adds
            // user_type, shop_name and shop_address.
            db.execSQL("drop table head_image");
            db.execSQL("create table head_image (guid varchar(200),user_name varchar(200)," +
                    "image_name varchar(500),video_name varchar(500),member_id integer,work_id " +
                    "varchar(100),user_type integer , shop_name varchar(100),shop_address varchar(1000))");
            for (int k = 0; k < i; k++) {
                ContentValues values = new ContentValues();
                values.put("guid", temguid[k]);
                values.put("user_name", tempusername[k]);
                values.put("image_name", tempimagename[k]);
                values.put("member_id", tempmembertype[k]);
                values.put("video_name", tempvideoname[k]);
                values.put("work_id", tempworkid[k]);
                // Restored rows get user_type 1 and leave shop_name and shop_address null, since
                // nothing was copied for them.
                values.put("user_type", 1);
                db.insert("head_image", null, values);
            }
            // These creates have no if not exists, so this branch relies on big_head, is_care and
            // get_gift being absent; creating a table that already exists throws and aborts the
            // upgrade.
            db.execSQL("create table big_head (guid varchar(200),image_name varchar(200) )");


            db.execSQL("create table is_care (guid varchar(200), is_care shot , gift integer , " +
                    "care integer , _minute varchar(100))");

            db.execSQL("create table get_gift(guid  varchar(200) , gift_id integer ,  score integer )");



        } else if (oldVersion == 17) {
            db.execSQL("create table is_care (guid varchar(200), is_care shot , gift integer , " +
                    "care integer , _minute varchar(100))");

            db.execSQL("create table get_gift(guid  varchar(200) , gift_id integer ,  score integer )");
        } else if (oldVersion == 18) {
            db.execSQL("create table get_gift(guid  varchar(200) , gift_id integer ,  score integer )");
        } else if (oldVersion == 19) {
            // Dropping and recreating is_care discards all stored follow rows from a version 19
            // file.
            db.execSQL("drop table is_care");
            db.execSQL("create table is_care (guid varchar(200), is_care shot , gift integer , " +
                    "care integer , _minute varchar(100))");

            // 查询失败说明 get_gift 表不存在，需要重新创建
            try {
                // The query is only a probe: it throws when get_gift is missing, and the catch
                // then creates it, so the table exists after this branch either way.
                Cursor giftCursor = db.rawQuery("select gift_id from get_gift",null);
                if (giftCursor != null) {
                    giftCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                db.execSQL("create table get_gift(guid  varchar(200) , gift_id integer ,  score integer )");
            }
        }
    }

    /**
     * Looks only at the first row for the guid; true only when its is_care value is 1, and false
     * when no row exists or the value is anything else.
     */
    public boolean isCare(String guid) {
        Cursor cs = getDatabase().rawQuery("select is_care from is_care where guid = ?", new String[]{guid});
        if (cs.moveToNext()) {
            if (cs.getShort(0) == 1) {
                cs.close();
                return true;
            }
        }
        cs.close();
        return false;
    }


    /**
     * Upsert like insertImageInfo: update the row for guid, and insert when nothing matched. If
     * the update throws an SQLiteException, the is_care table is created and i stays 0, so the
     * same values are then inserted into the new table. Nothing is written when the handle is not
     * open.
     */
    public void setCare(String guid, boolean isCare, int gift, int care, String _minute) {
        ContentValues values = new ContentValues();
        values.put("is_care", isCare ? 1 : 0);
        values.put("gift", gift);
        values.put("care", care);
        values.put("_minute", _minute);
        if (getDatabase().isOpen()) {
            int i = 0;
            try {
                i = getDatabase().update("is_care", values, "guid=?", new String[]{guid});
            } catch (SQLiteException e) {
                e.printStackTrace();
                getDatabase().execSQL("create table is_care (guid varchar(200), is_care shot , gift integer , " +
                        "care integer , _minute varchar(100))");
            }
            if (i == 0) {
                values.put("guid", guid);
                getDatabase().insert("is_care", null, values);
            }
        }
    }

    /**
     * Changes only is_care on an existing row; when no row has this guid nothing is stored, unlike
     * setCare.
     */
    public void updateCare(String guid, boolean isCare) {
        ContentValues values = new ContentValues();
        values.put("is_care", isCare ? 1 : 0);
        getDatabase().update("is_care", values, "guid=?", new String[]{guid});
    }


    /**
     * The table name comes from Common.getTableName(guid), and if not exists makes repeat calls
     * for the same guid harmless. Each row holds a chat guid, message type, message text and time.
     */
    public void createTable(String guid) {
        String tableName = Common.getTableName(guid);
        Logger.d("create table...." + tableName);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("create table if not exists " + tableName +
                "(chat_guid varchar(500)," + "message_type integer, message varchar(900000)," +
                "time long,id integer AUTO_INCREMENT,PRIMARY KEY(id))");
    }


    /**
     * Plain insert with no check for an existing row, so saving the same gift twice leaves two
     * rows.
     */
    public void saveReceiverGift(String guid, int giftId, int score) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("gift_id",giftId);
        values.put("score",score);
        getDatabase().insert("get_gift",null,values);
    }



    /**
     * Reads then deletes: all gift rows for guid are returned as OfflineGift objects built from
     * gift_id and score and are then removed, so a second call returns an empty list until
     * saveReceiverGift adds more.
     */
    public List<OfflineGift> getReceiverGift(String guid) {
        List<OfflineGift> giftList = new ArrayList<OfflineGift>();

        Cursor cs = getDatabase().rawQuery("select gift_id , score from get_gift where guid = ? ",new String[]{guid});

        while (cs.moveToNext()) {
            OfflineGift gift = new OfflineGift(cs.getInt(0) , cs.getInt(1));
            giftList.add(gift);
        }

        cs.close();
        getDatabase().delete("get_gift","guid = ?", new String[]{guid});
        return giftList;
    }
}
