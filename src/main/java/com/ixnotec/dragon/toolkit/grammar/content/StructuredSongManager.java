package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Song manager that reads title, artist and album of each music track.
 */
public class StructuredSongManager extends SongManager {
    // Projection for the db query
    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,

    };

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param context Context in which this is operating.
     */
    public StructuredSongManager(String fileName, FileManager fileManager, Context context) {
        // Defaults to keeping the stored content file and to platform updates that are not manual.
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param manualPlatformFullUpdate performFullUpdate() will be explicitly called
     * @param context Context in which this is operating.
     */
    public StructuredSongManager(String fileName, FileManager fileManager,
            boolean manualPlatformFullUpdate, Context context) {
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    /**
     * Constructor
     * 
     * @param fileName the file name used for local persistent storage
     * @param fileManager File manager instance for local persistent storage
     * @param resetFile reset the stored content file
     * @param manualPlatformFullUpdate performFullUpdate() will be explicitly called
     * @param context Context in which this is operating.
     */
    public StructuredSongManager(String fileName, final FileManager fileManager, boolean resetFile,
            boolean manualPlatformFullUpdate,
            Context context) {
        super(fileName, fileManager, resetFile, manualPlatformFullUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // No selection is passed, so all rows are read and filtering happens in getNext.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {
            private int colTitle;
            private int colIsMusic;
            private int colAlbum;
            private int colArtist;
            private int colId;

            // This runs from the base constructor, before this class's own initializers, so these
            // fields must stay without initializers.
            @Override
            protected void init(Cursor cursor) {
                colId = cursor.getColumnIndex(PROJECTION[0]);
                colTitle = cursor.getColumnIndex(PROJECTION[1]);
                colIsMusic = cursor.getColumnIndex(PROJECTION[2]);
                colArtist = cursor.getColumnIndex(PROJECTION[3]);
                colAlbum = cursor.getColumnIndex(PROJECTION[4]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // Rows are skipped, not returned as null, so a null return from here always means
                // the cursor is exhausted.
                while (cursor.moveToNext()) {
                    int uniqueId = cursor.getInt(colId);
                    String title = cursor.getString(colTitle);
                    int isMusic = cursor.getInt(colIsMusic);
                    String artist = cursor.getString(colArtist);
                    String album = cursor.getString(colAlbum);

                    // An empty title is folded into null so that one check below covers both
                    // cases.
                    if (title != null && title.length() == 0) {
                        // there is a name, but it's an empty string,
                        // so this song is useless to us
                        title = null;
                    }
                    // Rows with IS_MUSIC 0 are skipped, even when they have a title.
                    if (title == null || isMusic == 0) {
                        // there is no name, or this is not music, continue on
                        continue;
                    }
                    Data.Dictionary data = new Data.Dictionary();
                    // The title is always present under "s". Album and artist are added only when
                    // non-empty.
                    data.put("s", title);

                    if (album != null && album.length() > 0) {
                        data.put("al", album);
                    }
                    if (artist != null && artist.length() > 0) {
                        data.put("ar", artist);
                    }

                    // The media _ID is used directly as the word id.
                    return new WordAction(new Word(uniqueId, data), true);
                }

                // iterator is exhausted
                return null;
            }
        };
    }
}
