/*
 * Opens the one SQLite database shared by the three log stores and creates their tables on first
 * use. getInstance lazily builds a single process-wide helper. closeHelper drops it, so the next
 * call opens the database anew.
 */
package com.youdao.logstats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.youdao.logstats.manager.YDLogTracker;

/**
 * The log store (database named by LogConfig): logs waiting for upload, failed batches and page
 * visits, each keyed by its collector's Server JSON.
 */
public class DBHelper extends SQLiteOpenHelper {

	static final String TABLE_LOG = "log";
	static final String TABLE_FAILED_LOG = "failed_log";
	static final String TABLE_PAGE_LOG = "page_log";

	private static DBHelper sHelper;

	private DBHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	static synchronized DBHelper getInstance(Context context) {
		if (sHelper == null) {
			// The application context is kept so the helper holds no activity. The file name is
			// taken from the tracker's config only when the helper is built.
			sHelper = new DBHelper(context.getApplicationContext(), YDLogTracker.getLogConfig().getLogDBName());
		}
		return sHelper;
	}

	public static synchronized void closeHelper() {
		if (sHelper != null) {
			sHelper.close();
			// Clearing the field lets a later getInstance open the database again.
			sHelper = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LOG
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server TEXT, log TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_FAILED_LOG
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server TEXT, content TEXT, count INTEGER,"
				+ " retry_times INTEGER, retry_date TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_PAGE_LOG
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server TEXT, page TEXT, start_time INTEGER,"
				+ " end_time INTEGER, extra TEXT)");
	}

	/**
	 * The schema version is 1, and nothing migrates on upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
