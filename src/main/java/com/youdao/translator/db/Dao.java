/*
 * Stores download progress rows and translation history records in the SQLite database that
 * DBHelper opens. Each method gets a readable or writable database from the shared helper, runs
 * one statement with bound arguments and closes any cursor it opened. The read methods, delete and
 * hasNoInfo are synchronized on this Dao; the insert, update and history delete methods are not.
 * closeDB and delete close the database, and a later call reopens it through the helper.
 */
package com.youdao.translator.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.youdao.translator.data.HistoryPair;
import com.youdao.translator.data.offline.DownloadInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * 数据库操作类
 */
public class Dao {
    /**
     * One helper per Dao, shared by every method.
     */
    private DBHelper dbHelper = null;

    public Dao(Context context) {
        dbHelper = new DBHelper(context);
    }

    public synchronized boolean hasNoInfo(String fileName) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from download_info where file=?";
        Cursor cursor = database.rawQuery(sql, new String[]{fileName});
        // count(*) always yields exactly one row, so moving to the first row and reading column 0
        // is enough; the method returns true when no row has this file name.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count == 0;
    }

    public synchronized boolean hasHistoryRecord(String key, String value) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        boolean has = false;
        if (database.isOpen()) {
            String sql = "select count(*)  from history_records where key=? and value=?";
            Cursor cursor = database.rawQuery(sql, new String[]{key, value});
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            // Only key and value are compared; a record with the same pair but a different
            // lang_type still counts as present.
            has = count > 0;
        }
        return has;
    }

    public void saveInfo(DownloadInfo info) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database.isOpen()) {
            String sql = "insert into download_info(start_pos, end_pos,compelete_size,file) values (?,?,?,?)";
            Object[] bindArgs = {info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getFile()};
            // Nothing here removes duplicates, so saving the same file twice gives two rows, and
            // getInfos returns both.
            database.execSQL(sql, bindArgs);
        }
    }

    public void saveInfos(List<DownloadInfo> infos) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Each info is inserted by its own statement; an empty list inserts nothing.
        for (DownloadInfo info : infos) {
            String sql = "insert into download_info(start_pos, end_pos,compelete_size,file) values (?,?,?,?)";
            Object[] bindArgs = {info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getFile()};
            database.execSQL(sql, bindArgs);
        }

    }

    public void saveHistoryRecord(String key, String value, String lang) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database.isOpen()) {
            String sql = "insert into history_records(key, value, lang_type) values (?,?,?)";
            Object[] bindArgs = {key, value, lang};
            // Nothing here checks for duplicates; hasHistoryRecord can be called first to avoid
            // them.
            database.execSQL(sql, bindArgs);
        }
    }

    public void deleteAllHistoryRecord() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database.isOpen()) {
            String sql = "delete from history_records";
            database.execSQL(sql);
        }
    }

    public synchronized java.util.List<DownloadInfo> getInfos(String file) {
        java.util.List<DownloadInfo> list = new java.util.ArrayList<DownloadInfo>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if (database.isOpen()) {
            String sql = "select start_pos, end_pos,compelete_size,file from download_info where file=?";
            Cursor cursor = database.rawQuery(sql, new String[]{file});
            while (cursor.moveToNext()) {
                // The column order start_pos, end_pos, compelete_size, file matches the
                // DownloadInfo constructor's argument order.
                DownloadInfo info = new DownloadInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
                list.add(info);
            }
            cursor.close();
        }
        // Empty when no row matches or when the database is not open.
        return list;
    }

    public synchronized List<HistoryPair> getAllHistoryRecords() {
        java.util.List<HistoryPair> list = new LinkedList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if (database.isOpen()) {
            String sql = "select * from history_records";
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // With select *, column 0 is _id, so 1, 2 and 3 are key, value and lang_type as
                // created in DBHelper.
                HistoryPair record = new HistoryPair(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                // Inserting at the head reverses the cursor order, so rows read as A, B, C come
                // back as C, B, A.
                list.add(0, record);
            }
            cursor.close();
        }
        return list;
    }

    public void updataInfos(long compeleteSize, String file) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String sql = "update download_info set compelete_size=? where file=?";
        Object[] bindArgs = {compeleteSize, file};
        // Every row whose file matches gets the same compelete_size, so three rows for one file
        // all take the new value.
        database.execSQL(sql, bindArgs);
    }


    public void closeDB() {
        dbHelper.close();
    }


    public synchronized void delete(String file) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if (database.isOpen()) {
            database.delete("download_info", "file=?", new String[]{file});
            // Closes the shared database after the delete; the helper's next get...Database call
            // reopens it.
            database.close();
        }
    }

    public void delHistoryRecord(String key, String value) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        if (database.isOpen()) {
            // Removes every record with this key and value, whatever its lang_type.
            database.delete("history_records", "key=? and value=?", new String[]{key, value});
        }
    }


}
