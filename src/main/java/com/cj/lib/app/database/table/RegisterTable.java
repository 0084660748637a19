/*
 * Wraps a DBManager to store one registration record in register_table as a RegisterBean. The
 * constructor creates the manager, and insert, update and deleteAll write through its database,
 * returning this so calls can be chained. query reads back only the first row. close calls closeDB
 * on the manager, so it belongs after the other calls on the same instance.
 */
package com.cj.lib.app.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cj.lib.app.database.DBManager;
import com.cj.lib.app.database.bean.RegisterBean;

public class RegisterTable {

	private DBManager dbManager;

	public RegisterTable(Context context) {
		super();
		this.dbManager = new DBManager(context);
	}

	public void close(){
		dbManager.closeDB();
	}
	
	public RegisterTable insert(RegisterBean bean) {
		if (bean != null) {
			// The first column gets null and the other seven take the bean's fields in this order,
			// so the table's column order must match; a null bean writes nothing.
			dbManager.getDB().execSQL(
					"INSERT INTO  register_table VALUES(null,?,?,?,?,?,?,?)",
					new Object[] { bean.getKeyName(), bean.getGuid(),
							bean.getNextCheckTime(), bean.getRegisterState(),
							bean.getApkUpLoadOK(), bean.getAppHeartTime(),
							bean.getImei() });
		}
		return this;
	}

	public RegisterBean query() {
		RegisterBean requestBean = null;
		Cursor cursor = null;
		try {
			// Any exception is printed and swallowed; if it happens before the bean is built, the
			// method returns null, the same as for an empty table.
			cursor = dbManager.getDB().rawQuery(
					"select * from register_table", null);
			// only the first row is read
			if (cursor.moveToNext()) {
				requestBean = new RegisterBean();
				requestBean.setKeyName(cursor.getString(cursor
						.getColumnIndex("keyName")));
				requestBean.setGuid(cursor.getString(cursor
						.getColumnIndex("mGuid")));
				requestBean.setNextCheckTime(cursor.getLong(cursor
						.getColumnIndex("mNextCheckTime")));
				requestBean.setRegisterState(cursor.getInt(cursor
						.getColumnIndex("mRegisterState")));
				requestBean.setApkUpLoadOK(cursor.getInt(cursor
						.getColumnIndex("mApkUpLoadOK")));
				requestBean.setAppHeartTime(cursor.getLong(cursor
						.getColumnIndex("mAppHeartTime")));
				requestBean.setImei(cursor.getString(cursor.getColumnIndex("imei")));
			} else {
				requestBean = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return requestBean;
	}

	public RegisterTable update(RegisterBean requestBean) {
		if (requestBean != null) {
			ContentValues values = new ContentValues();

			values.put("keyName", requestBean.getKeyName());
			values.put("mGuid", requestBean.getGuid());
			values.put("mNextCheckTime",
					requestBean.getNextCheckTime());
			values.put("mRegisterState",
					requestBean.getRegisterState());
			values.put("mApkUpLoadOK",
					requestBean.getApkUpLoadOK());
			values.put("mAppHeartTime",
					requestBean.getAppHeartTime());
			values.put("imei",
					requestBean.getImei());
			
			// The row is matched on the literal keyName "register", not on the bean's keyName; if
			// no row has that key, nothing changes and no row is added.
			dbManager.getDB().update("register_table", values,
					"keyName = ?",
					new String[] { "register" });
		}
		return this;
	}

	public RegisterTable deleteAll() {
		// A null where-clause deletes every row.
		dbManager.getDB().delete("register_table", null, null);
		return this;
	}

}
