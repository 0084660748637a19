package com.cj.lib.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 打开库内部数据库, 表 register_table 的列顺序与 RegisterTable 的 INSERT 语句一致.
 */
public class DBManager {

    private static final String DB_NAME = "cj_lib_app.db";
    private static final int DB_VERSION = 1;

    private final DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context.getApplicationContext());
    }

    /**
     * Opens the database on first use; later calls return the same handle until closeDB().
     */
    public SQLiteDatabase getDB() {
        if (db == null || !db.isOpen()) {
            db = helper.getWritableDatabase();
        }
        return db;
    }

    public void closeDB() {
        if (db != null) {
            db.close();
            db = null;
        }
        helper.close();
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS register_table ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "keyName TEXT, "
                    + "mGuid TEXT, "
                    + "mNextCheckTime INTEGER, "
                    + "mRegisterState INTEGER, "
                    + "mApkUpLoadOK INTEGER, "
                    + "mAppHeartTime INTEGER, "
                    + "imei TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
