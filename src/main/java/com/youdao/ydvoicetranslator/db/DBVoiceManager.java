/*
 * Keeps voice translator records in one SQLite table. insertVoice turns a VoiceModel into a row
 * and stores each language model as its toString text; selectVoiceModels rebuilds models by
 * passing that text to the LanguageAbbrModel constructor, so the two formats must stay in step.
 * Rows are read in pages by id, the newest page first but each page in ascending order. Deletes
 * work by id or on the whole table.
 */
package com.youdao.ydvoicetranslator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;
import com.youdao.ydvoicetranslator.model.VoiceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored conversation: one row per recognised and translated utterance. The two language
 * models are kept as their JSON text, which holds the bubble side too.
 */
public class DBVoiceManager {

    private static final String DB_NAME = "voice_translator.db";
    /**
     * onUpgrade is empty, so raising this version without filling it in leaves the old table as it
     * is.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "voice";

    private final SQLiteOpenHelper mHelper;

    public DBVoiceManager(Context context) {
        // The database opens lazily on the first getReadableDatabase or getWritableDatabase call,
        // and onCreate runs once when the file is new.
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids growing and never reuses deleted ones, which the paging
                // by id depends on.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "abbr_model TEXT, target_abbr_model TEXT, source TEXT, translation TEXT, "
                        + "voice_path TEXT, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns the new row's id, or -1 when the insert failed.
     */
    public long insertVoice(VoiceModel model) {
        ContentValues values = new ContentValues();
        // A null language model is stored as SQL NULL and read back as an unset field.
        values.put("abbr_model", model.getAbbrModel() == null ? null : model.getAbbrModel().toString());
        values.put("target_abbr_model", model.getTargetAbbrModel() == null ? null : model.getTargetAbbrModel().toString());
        values.put("source", model.getSourceStr());
        values.put("translation", model.getTranslationStr());
        values.put("voice_path", model.getTranslationVoicePath());
        values.put("timestamp", model.getTimestamp());
        return mHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The newest rows whose id is below maxId, at most limit of them, oldest first.
     */
    public List<VoiceModel> selectVoiceModels(int maxId, int limit) {
        List<VoiceModel> models = new ArrayList<>();
        // Example: maxId 100 and limit 20 read ids 99 down to 80 if all exist; the next page then
        // passes the smallest id seen, here 80.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, "_id < ?",
                new String[]{String.valueOf(maxId)}, null, null, "_id DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                VoiceModel model = new VoiceModel();
                // getColumnIndexOrThrow fails at once on a missing column instead of returning -1.
                model.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                String abbr = cursor.getString(cursor.getColumnIndexOrThrow("abbr_model"));
                if (abbr != null) {
                    model.setAbbrModel(new LanguageAbbrModel(abbr));
                }
                String targetAbbr = cursor.getString(cursor.getColumnIndexOrThrow("target_abbr_model"));
                if (targetAbbr != null) {
                    model.setTargetAbbrModel(new LanguageAbbrModel(targetAbbr));
                }
                model.setSourceStr(cursor.getString(cursor.getColumnIndexOrThrow("source")));
                model.setTranslationStr(cursor.getString(cursor.getColumnIndexOrThrow("translation")));
                model.setTranslationVoicePath(cursor.getString(cursor.getColumnIndexOrThrow("voice_path")));
                model.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                models.add(model);
            }
        } finally {
            // Closed in finally, so a failing row doesn't leave the cursor open.
            cursor.close();
        }
        // Reversing turns the descending query into ascending order by id.
        Collections.reverse(models);
        return models;
    }

    public void deleteVoiceModel(VoiceModel model) {
        // Matches on the id only; an id with no row deletes nothing.
        mHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(model.getId())});
    }

    public void clearVoiceModels() {
        // A null where clause removes every row, and new ids still go on growing from the old
        // highest one.
        mHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    public void close() {
        // Closes the helper's open database; a later call reopens it when needed.
        mHelper.close();
    }
}
