/*
 * Opens the app database through greenDAO and, when the schema version changes, moves the existing
 * rows of the ChatTarget and ChatMessage tables into the newly created tables.
 */
package com.synenix.live.db.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.synenix.live.db.dao.ChatMessageDao;
import com.synenix.live.db.dao.ChatTargetDao;
import com.synenix.live.db.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {

	public MyOpenHelper(Context context, String name) {
		super(context, name);
	}

	public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	/**
	 * 升级时迁移表数据
	 */
	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
		super.onUpgrade(db,oldVersion,newVersion);
		// The listener hands table dropping and recreating to DaoMaster, which covers every
		// generated table. Only the two DAO classes listed last have their rows carried across.
		MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {

			@Override
			public void onCreateAllTables(Database database, boolean ifNotExists) {
				DaoMaster.createAllTables(database, ifNotExists);
			}

			@Override
			public void onDropAllTables(Database database, boolean ifExists) {
				DaoMaster.dropAllTables(database, ifExists);
			}
		}, ChatTargetDao.class, ChatMessageDao.class);
	}
}
