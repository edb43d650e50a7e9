package com.youdao.logstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs waiting for upload. getAllLogs hands every stored log over and removes it from the store.
 */
public class DBLogManager {

	private final Context mContext;

	public DBLogManager(Context context) {
		mContext = context;
	}

	public void addLog(String log, String serverKey) {
		ContentValues values = new ContentValues();
		values.put("server", serverKey);
		values.put("log", log);
		DBHelper.getInstance(mContext).getWritableDatabase().insert(DBHelper.TABLE_LOG, null, values);
	}

	/** @return the stored logs by collector (Server JSON), oldest first; they are removed from the store */
	public synchronized Map<String, List<String>> getAllLogs() {
		Map<String, List<String>> logs = new HashMap<String, List<String>>();
		SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			// Ordered by _id, so each collector's list keeps insertion order.
			Cursor cursor = db.query(DBHelper.TABLE_LOG, new String[]{"server", "log"}, null, null, null, null, "_id");
			try {
				while (cursor.moveToNext()) {
					// Equal serverKey strings share one list; a differently written JSON for the
					// same collector gets its own.
					List<String> list = logs.get(cursor.getString(0));
					if (list == null) {
						list = new ArrayList<String>();
						logs.put(cursor.getString(0), list);
					}
					list.add(cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
			// Read and delete share one transaction: if anything throws before
			// setTransactionSuccessful, both roll back and the logs stay stored.
			db.delete(DBHelper.TABLE_LOG, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return logs;
	}
}
