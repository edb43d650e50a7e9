/*
 * Feeds the grammar content manager with playlist names from the device's external MediaStore
 * playlists table. The constructors hand that content URI to the base class. The base calls
 * getPlatformFullIterator for a fresh iterator when it first loads and on each full platform
 * update, then reads items on its rebuild thread up to its limit. Each item wraps one non-empty
 * playlist name.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public class PlaylistManager extends UriContentManager {

    private static final Uri URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = new String[] { MediaStore.Audio.Playlists.NAME };

    public PlaylistManager(String fileName, FileManager fileManager, Context context) {
        // Defaults manualPlatformFullUpdate to false, so the base queries the platform itself
        // instead of waiting for forceRefresh.
        this(fileName, fileManager, false, context);
    }
    
    public PlaylistManager(String fileName, FileManager fileManager, final boolean manualPlatformFullUpdate, Context context) {
        // Passes resetFile as false, so any stored list is kept.
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    public PlaylistManager(String fileName, FileManager fileManager, boolean resetFile, final boolean manualPlatformFullUpdate, Context context) {
        super(fileName, fileManager, URI, resetFile, manualPlatformFullUpdate, context);
    }
    
    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {
            private int colName;
            @Override
            protected void init(Cursor cursor) {
                colName = cursor.getColumnIndex(PROJECTION[0]); // name
            }
            @Override
            protected WordAction getNext(Cursor cursor) {
                String name;
                WordAction action = null;
                // Skips rows whose name is null or empty, so one call may advance several rows;
                // returns null if the cursor runs out before a usable row.
                while (cursor.moveToNext()) {
                    name = cursor.getString(colName);
                    if (name != null && name.length() == 0) name = null;
                    if (name != null) {
                        action = new WordAction(new Word(name, null), true);
                        break;
                    }
                }
                return action;
            }
        };
    }

}
