/*
 * Feeds the grammar content manager with song titles from MediaStore's external audio media table,
 * keeping only rows flagged as music. The constructors pass that content URI to the base class.
 * The base asks getPlatformFullIterator for a new iterator when it first loads and again on each
 * full platform update, and stops reading at its item limit.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Controller to allow updating the grammar with title from music tracks. 
 */
public class SongManager extends UriContentManager {

    private static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC };

    public SongManager(String fileName, FileManager fileManager, Context context) {
        // Neither resets the stored file nor switches to manual updates, so the base queries the
        // platform on its own.
        this(fileName, fileManager, false, false, context);
    }

    public SongManager(String fileName, FileManager fileManager, final boolean manualPlatformFullUpdate, Context context) {
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    public SongManager(String fileName, FileManager fileManager, boolean resetFile, final boolean manualPlatformFullUpdate, Context context) {
        super(fileName, fileManager, URI, resetFile, manualPlatformFullUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {

            private int colTitle;
            private int colIsMusic;
            @Override
            protected void init(Cursor cursor) {
                // Column indexes are looked up once per cursor in init, so getNext can read each
                // row by index.
                colTitle = cursor.getColumnIndex(PROJECTION[0]); // title
                colIsMusic = cursor.getColumnIndex(PROJECTION[1]); // is_music
            }
            @Override
            protected WordAction getNext(Cursor cursor) {
                String title;
                WordAction action = null;
                int flag;
                // Advances past rows with a null or empty title or an is_music value of 0, e.g. a
                // titled row with is_music 0 is skipped; returns null if the cursor ends first.
                while (cursor.moveToNext()) {
                    title = cursor.getString(colTitle);
                    flag = cursor.getInt(colIsMusic);
                    if (title != null && title.length() == 0) title = null;
                    if (title != null && flag != 0) {
                        action = new WordAction(new Word(title, null), true);
                        break;
                    }
                }
                return action;
            }
        };
    }

}
