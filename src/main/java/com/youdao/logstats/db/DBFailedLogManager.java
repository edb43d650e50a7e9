/*
 * Keeps failed upload batches in the failed_log table and hands them back for retry. addFailedLog
 * stores one row per batch. getFailedLogs reads the due rows oldest first and deletes them in the
 * same transaction, so a caller whose retry fails again must add the batch back. Both methods use
 * the shared DBHelper instance.
 */
package com.youdao.logstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.yjson.YJson;

import java.util.ArrayList;
import java.util.List;

/**
 * Failed uploads waiting for retry. A batch that has been tried LogConfig.getDailyRetryTimes()
 * times today waits for the next day; its count starts again on a new day.
 */
public class DBFailedLogManager {

	private final Context mContext;

	public DBFailedLogManager(Context context) {
		mContext = context;
	}

	public void addFailedLog(FailedLog failedLog) {
		ContentValues values = new ContentValues();
		// The collector is stored as its Server JSON, and YJson rebuilds it when the row is read.
		values.put("server", YJson.getString(failedLog.getLogServer(), Server.class));
		values.put("content", failedLog.getLogContent());
		values.put("count", failedLog.getLogCount());
		values.put("retry_times", failedLog.getLogRetryTimes());
		values.put("retry_date", failedLog.getLogRetryDate());
		DBHelper.getInstance(mContext).getWritableDatabase().insert(DBHelper.TABLE_FAILED_LOG, null, values);
	}

	/** @return up to max batches due for retry, oldest first; they are removed from the store */
	public synchronized List<FailedLog> getFailedLogs(int max) {
		List<FailedLog> logs = new ArrayList<FailedLog>();
		String today = DateUtil.currentDate();
		SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			// A row is due when it has no retry date, was last tried on another day, or has been
			// tried fewer times today than the daily limit. With a limit of 3, a row tried 3 times
			// today is skipped, while one tried yesterday is due.
			Cursor cursor = db.query(DBHelper.TABLE_FAILED_LOG,
					new String[]{"_id", "server", "content", "count", "retry_times", "retry_date"},
					"retry_date IS NULL OR retry_date != ? OR retry_times < ?",
					new String[]{today, String.valueOf(YDLogTracker.getLogConfig().getDailyRetryTimes())},
					null, null, "_id", String.valueOf(max));
			try {
				while (cursor.moveToNext()) {
					FailedLog log = new FailedLog();
					log.setLogServer(YJson.getObj(cursor.getString(1), Server.class));
					log.setLogContent(cursor.getString(2));
					log.setLogCount(cursor.getInt(3));
					log.setLogRetryDate(cursor.getString(5));
					// The count resets to 0 for a row last tried on another day, so each day
					// starts a fresh round of retries.
					log.setLogRetryTimes(today.equals(log.getLogRetryDate()) ? cursor.getInt(4) : 0);
					logs.add(log);
					// Each row is deleted as it is read, so it is handed out once. An exception
					// before setTransactionSuccessful rolls the deletes back.
					db.delete(DBHelper.TABLE_FAILED_LOG, "_id = ?", new String[]{cursor.getString(0)});
				}
			} finally {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return logs;
	}
}
