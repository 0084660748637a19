/*
 * Keeps one lazily created greenDAO stack for the app database: an open helper, a DaoMaster over
 * its writable database, and a session. getDaoSession rebuilds the session on demand after
 * closeDataBase has cleared it.
 */
package com.synenix.live.db.manager;

import com.synenix.live.application.LokApp;
import com.synenix.live.db.dao.DaoMaster;
import com.synenix.live.db.dao.DaoSession;

import org.greenrobot.greendao.query.QueryBuilder;

public class GreenDaoManager {

	/**
	 * The JVM creates instance the first time getInstance touches this holder class, so creation
	 * is lazy and happens once.
	 */
	private static class InstanceHolder {
		private final static GreenDaoManager instance = new
				GreenDaoManager();
	}

	public static GreenDaoManager getInstance() {
		return InstanceHolder.instance;
	}

	private GreenDaoManager() {
	}

	private MyOpenHelper openHelper;
	private DaoMaster daoMaster;
	private DaoSession daoSession;

	public void init() {
		openHelper = new MyOpenHelper(LokApp.getInstance(), "liao.db", null);
		daoMaster = new DaoMaster(openHelper.getWritableDatabase());
		daoSession = daoMaster.newSession();
	}

	public DaoSession getDaoSession() {
		if (daoSession == null) {
			if (daoMaster == null) {
				// With no helper, init rebuilds all three objects, and the lines that follow then
				// replace the master and session it just made.
				if (openHelper == null) {
					getInstance().init();
				}
				daoMaster = new DaoMaster(openHelper.getWritableDatabase());
			}
			daoSession = daoMaster.newSession();
		}
		return daoSession;
	}

	public void setDebug(boolean flag) {
		QueryBuilder.LOG_SQL = flag;
		QueryBuilder.LOG_VALUES = flag;
	}

	public void closeDataBase(){
		closeHelper();
		closeDaoSession();
	}

	//dao的关闭，clear()清除会话缓存
	public void closeDaoSession() {
		if (daoSession != null) {
			daoSession.clear();
			daoSession = null;
		}
	}
	//数据库连接的关闭
	public void closeHelper() {
		if (openHelper != null) {
			openHelper.close();
			openHelper = null;
			daoMaster = null;
		}
	}
}
