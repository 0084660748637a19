/*
 * Generic data-access helper that forwards inserts, updates, deletes and raw queries for entity
 * type T to the greenDAO session of the GreenDaoManager singleton. Write failures are caught and
 * logged with the subclass's TAG rather than thrown. The batch methods wrap their loops in
 * runInTx, so each batch is written in one transaction. queryById and getTablename let exceptions
 * out.
 */
package com.synenix.live.db.manager;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.db.dao.DaoSession;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class BaseManager<T> {
	/**
	 * Subclass constructors overwrite this so that log lines name the concrete manager.
	 */
	protected String TAG = BaseManager.class.getSimpleName();
	public static final boolean DUBUG = true;

	public static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public GreenDaoManager manager = GreenDaoManager.getInstance();
	/**
	 * Taken once when the manager is built. After closeDataBase nulls the singleton's session,
	 * this field still refers to the old one, while manager.getDaoSession() opens a new one.
	 */
	public DaoSession daoSession = manager.getDaoSession();

	public BaseManager() {
		// Every construction turns on greenDAO's SQL and bound-value logging, since DUBUG is the
		// constant true.
		manager.setDebug(DUBUG);
	}

	public boolean insertObject(T object) {
		try {
			manager.getDaoSession().insert(object);
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- insertObject," + e.toString());
		}
		return false;
	}
	
	public boolean insertMultObject(final List<T> list) {
		if (list == null || list.isEmpty()) {
			return false;
		}
		boolean flag = false;
		try {
			// An exception inside run escapes runInTx, so the transaction ends without a commit
			// and flag stays false.
			manager.getDaoSession().runInTx(new Runnable() {
				@Override
				public void run() {
					for (T t : list) {
						manager.getDaoSession().insert(t);
					}
				}
			});
			flag = true;
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- insertMultObject," + e.toString());
		}
		
		return flag;
	}

	/**
	 * Inserts only the map's values, in HashMap iteration order; the keys are not stored.
	 */
	public boolean insertMultObject(final HashMap<String, T> map) {
		if (map == null || map.isEmpty()) {
			return false;
		}
		boolean flag = false;
		try {
			manager.getDaoSession().runInTx(new Runnable() {
				@Override
				public void run() {
					for (String key : map.keySet()) {
						manager.getDaoSession().insert(map.get(key));
					}
				}
			});
			flag = true;
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- insertMultObject," + e.toString());
		}
		return flag;
	}
	
	public void updateObject(T t) {
		if(t == null){
			return;
		}
		try {
			manager.getDaoSession().update(t);
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- updateObject," + e.toString());
		}
		
	}
	
	public void updateMultObject(final List<T> list,Class clazz) {
		if (list == null || list.isEmpty()) {
			return;
		}
		try {
			daoSession.runInTx(new Runnable() {

				@Override
				public void run() {
					for (T t : list) {
						daoSession.update(t);
					}
				}
			});
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- updateMultObject," + e.toString());
		}
	}



	public boolean deleteAll(Class clazz) {
		boolean flag = false;
		try {
			manager.getDaoSession().deleteAll(clazz);
			flag = true;
		} catch (Exception e) {
			AppLog.e("aaa", TAG+ " -- deleteAll," + e.toString());
		}
		return flag;
	}
	
	public void deleteObject(T t) {
		try {
			daoSession.delete(t);
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- deleteObject," + e.toString());
		}
		
	}

	public void deleteByID(Class clazz, long id) {
		try {
			daoSession.getDao(clazz).deleteByKeyInTx(Long.valueOf(id));
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- deleteByID," + e.toString());
		}
		
	}
	
	public boolean deleteMultObject(List<T> list, Class clazz) {
		if (list == null || list.isEmpty()) {
			return false;
		}
		boolean flag = false;
		try {
			manager.getDaoSession().getDao(clazz).deleteInTx(list);
			flag = true;
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- deleteMultObject," + e.toString());
		}
		return flag;
	}
	
	public String getTablename(Class clazz) {
		return daoSession.getDao(clazz).getTablename();
	}
	
	public T queryById(long id, Class clazz) {
		return (T) daoSession.getDao(clazz).loadByRowId(id);
	}
	
	/**
	 * Returns null when no DAO is registered for clazz or when the query fails. sql goes to
	 * queryRaw as the clause after the table selection, with where as its bind arguments.
	 */
	public List<T> queryObject(Class clazz, String sql, String... where) {
		List list = null;
		try {
			if (daoSession.getDao(clazz) != null) {
				list = daoSession.getDao(clazz).queryRaw(sql,where);
			}
		}catch (Exception e){
			AppLog.e("aaa", TAG+ " -- queryObject," + e.toString());
		}
		return list;
	}

	public void closeDataBase(){
		manager.closeDataBase();
	}
	

}
