/*
 * SQLite record of the app's own downloads, one row per system download id, with the caller's tag
 * and an expected md5. DownloadManager.enqueue inserts the id and tag. DownloadService queries a
 * row on completion, and only downloads that have a row are reported. A single instance with the
 * application context serves all callers.
 */
package com.youdao.downloadprovider.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's record of its downloads, one row per system download id: tag and md5.
 */
public class DownloadProviderHelper extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";

    private static DownloadProviderHelper sInstance;

    private DownloadProviderHelper(Context context) {
        // Schema version 1 with an empty onUpgrade, so a new version would keep the old table as
        // it is.
        super(context, "youdao_downloads.db", null, 1);
    }

    public static synchronized DownloadProviderHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadProviderHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id holds the system download id supplied by insert, not a generated one.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, tag TEXT, md5 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(long id, String tag) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("tag", tag);
        // SQLiteDatabase.insert returns -1 on a conflict or error; the result is ignored, so an
        // existing row for the id stays unchanged.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Updates the row of a download (its uri ends with the download id). */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // The caller's clause is parenthesised so an OR inside it cannot widen the id match. For
        // uri ".../7" with where "tag = ?" and args {"x"}, this runs "_id = ? AND (tag = ?)" with
        // {"7","x"}.
        String selection = "_id = ?" + (where == null ? "" : " AND (" + where + ")");
        String[] args = new String[1 + (whereArgs == null ? 0 : whereArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (whereArgs != null) {
            System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        }
        return getWritableDatabase().update(TABLE, values, selection, args);
    }

    /** @return {tag, md5} of a download, or null if it isn't the app's */
    public String[] query(long id) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"tag", "md5"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Columns in the order tag, md5. md5 is null unless update has set it.
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
        }
    }
}
