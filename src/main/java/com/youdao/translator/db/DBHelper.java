package com.youdao.translator.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    private static final java.lang.String DB_NAME = "offline_data_download.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs instead of
     * onCreate.
     */
    private static final int VERSION = 3;
    private static final java.lang.String TAG = "DBHelper";

    /**
     * 初始化数据库
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * 使用"create table"语句创建下载信息表和历史记录表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // download_info holds one row per byte range of a file. The column is spelled
        // compelete_size, and Dao's queries depend on that exact spelling.
        String sql = "create table download_info(_id integer PRIMARY KEY AUTOINCREMENT," +
                " start_pos integer, end_pos integer, compelete_size integer," +
                " file char)";

        db.execSQL(sql);

        sql = "create table history_records(_id integer PRIMARY KEY AUTOINCREMENT," +
                " key VARCHAR(150), value VARCHAR(150), lang_type VARCHAR(25))";
        db.execSQL(sql);
    }

    /**
     * 数据库的版本号升级时触发
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // The same history_records schema as in onCreate, so an upgraded database ends up with the
        // table a fresh install gets; a database that already has it keeps it.
        String sql = "create table if not exists history_records(_id integer PRIMARY KEY AUTOINCREMENT," +
                " key VARCHAR(150), value VARCHAR(150), lang_type VARCHAR(25))";
        db.execSQL(sql);
    }
}
