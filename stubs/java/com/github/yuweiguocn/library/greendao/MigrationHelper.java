/*
 * Stand-in for com.github.yuweiguocn.library.greendao.MigrationHelper (GreenDaoUpgradeHelper),
 * which no registry serves. Written from the app's caller: keeps the rows of the given DAO tables
 * across a schema upgrade by copying them to temporary tables, letting the listener drop and
 * recreate all tables, and copying back the columns that old and new tables share.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade that keeps rows.
 */
public final class MigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";

    private MigrationHelper() {
    }

    /**
     * Drops and recreates every table through the listener.
     */
    public interface ReCreateAllTableListener {

        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    /**
     * Recreates all tables, keeping the rows of the tables of daoClasses: each column that is in
     * both the old and the new table keeps its values; other new columns take their defaults.
     */
    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> savedTables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (tableExists(db, table)) {
                String temp = table + TEMP_SUFFIX;
                db.execSQL("DROP TABLE IF EXISTS " + quote(temp));
                db.execSQL("CREATE TEMPORARY TABLE " + quote(temp) + " AS SELECT * FROM " + quote(table));
                savedTables.add(table);
            }
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);

        for (String table : savedTables) {
            String temp = table + TEMP_SUFFIX;
            List<String> newColumns = columnsOf(db, table);
            List<String> common = new ArrayList<>();
            for (String column : columnsOf(db, temp)) {
                if (newColumns.contains(column)) {
                    common.add(quote(column));
                }
            }
            if (!common.isEmpty()) {
                String columns = TextUtils.join(",", common);
                db.execSQL("INSERT INTO " + quote(table) + " (" + columns + ") SELECT " + columns
                        + " FROM " + quote(temp));
            }
            db.execSQL("DROP TABLE " + quote(temp));
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> columnsOf(Database db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
