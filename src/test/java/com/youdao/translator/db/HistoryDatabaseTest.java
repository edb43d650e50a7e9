/*
 * Robolectric test of the history table across a database upgrade. It writes an older database by
 * hand, holding one history row, then opens it through Dao, which must still read that row, delete
 * it and save a new one.
 */
package com.youdao.translator.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    /** A database of an earlier version that already holds history keeps it through the upgrade. */
    @Test
    public void upgradeKeepsExistingHistory() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name matches the one Dao opens, so Dao finds this database instead of creating
        // a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("offline_data_download.db"), null);
        old.execSQL("create table history_records(_id integer PRIMARY KEY AUTOINCREMENT,"
                + " key VARCHAR(150), value VARCHAR(150), lang_type VARCHAR(25))");
        old.execSQL("insert into history_records(key, value, lang_type) values ('tea', '茶', 'auto')");
        // Set to version 2, an earlier version, so that opening the database through Dao runs the
        // upgrade path.
        old.setVersion(2);
        old.close();

        Dao dao = new Dao(context);
        assertEquals("茶", dao.getAllHistoryRecords().get(0).getTrans());
        dao.delHistoryRecord("tea", "茶");
        dao.saveHistoryRecord("book", "书", "auto");
        // After tea is deleted and book is saved, exactly one row remains.
        assertEquals(1, dao.getAllHistoryRecords().size());
    }
}
