/*
 * Stores page visits in the page_log table and hands them back grouped by collector key.
 * getPageLogs reads every row, rebuilds each PageLog and deletes the whole table in the same
 * transaction, so each row is handed over once. Duration is not stored, so read-back visits carry
 * 0.
 */
package com.youdao.logstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.logstats.model.PageLog;
import com.youdao.yjson.YJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page visits waiting to be merged into logs. getPageLogs hands them over by collector, in start
 * order, and removes them from the store.
 */
public class DBPageLogManager {

	private final Context mContext;

	public DBPageLogManager(Context context) {
		mContext = context;
	}

	public void addPageLog(PageLog pageLog) {
		ContentValues values = new ContentValues();
		values.put("server", pageLog.getLogServer());
		values.put("page", pageLog.getPageName());
		values.put("start_time", pageLog.getStartTime());
		values.put("end_time", pageLog.getEndTime());
		// Extra parameters are stored as JSON, or as SQL NULL when absent; the reader checks for
		// NULL before parsing.
		values.put("extra", pageLog.getExtraParams() == null ? null : YJson.getString(pageLog.getExtraParams(), Map.class));
		DBHelper.getInstance(mContext).getWritableDatabase().insert(DBHelper.TABLE_PAGE_LOG, null, values);
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<String, List<PageLog>> getPageLogs() {
		Map<String, List<PageLog>> logs = new HashMap<String, List<PageLog>>();
		SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(DBHelper.TABLE_PAGE_LOG,
					new String[]{"server", "page", "start_time", "end_time", "extra"},
					null, null, null, null, "start_time");
			try {
				while (cursor.moveToNext()) {
					PageLog pageLog = new PageLog();
					pageLog.setLogServer(cursor.getString(0));
					pageLog.setPageName(cursor.getString(1));
					pageLog.setStartTime(cursor.getLong(2));
					pageLog.setEndTime(cursor.getLong(3));
					// A NULL extra leaves the map null rather than empty.
					if (cursor.getString(4) != null) {
						pageLog.setExtraParams(YJson.getObj(cursor.getString(4), HashMap.class));
					}
					List<PageLog> list = logs.get(pageLog.getLogServer());
					if (list == null) {
						list = new ArrayList<PageLog>();
						logs.put(pageLog.getLogServer(), list);
					}
					list.add(pageLog);
				}
			} finally {
				cursor.close();
			}
			// Clearing the table after the read happens inside the transaction, so an exception
			// before setTransactionSuccessful keeps every row.
			db.delete(DBHelper.TABLE_PAGE_LOG, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return logs;
	}
}
