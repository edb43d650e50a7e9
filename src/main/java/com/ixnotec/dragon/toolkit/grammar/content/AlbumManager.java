package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The AlbumManager is responsible for generating the words used to populate the contents of the album dlg slot for Dragon Mobile
 * Assistant's grammar.
 */
public class AlbumManager extends UriContentManager {

    /**
     * Albums on external storage. The single projected column is the album title.
     */
    private static final Uri URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = new String[] { MediaStore.Audio.AlbumColumns.ALBUM };

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param context The context associated with this manager.
     */
    public AlbumManager(final String fileName, final FileManager fileManager, final Context context) {
        // Defaults: no forced file replace and no manual full platform update.
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param manualPlatformFullUpdate If true, the manager will rebuild its cache from the whole contents provided by the
     *        platform. Otherwise, it will add to its cache anything provided in a call to setContents.
     * @param context The context associated with this manager.
     */
    public AlbumManager(final String fileName, final FileManager fileManager, boolean manualPlatformFullUpdate,
            final Context context) {
        this(fileName, fileManager, false, manualPlatformFullUpdate, context);
    }

    /**
     * Constructor
     * 
     * @param fileName The file name to store the data for the content manager in.
     * @param fileManager The file manager to use for storing the data for the content manager.
     * @param resetFile If true, a platform full update will force a file replace even if the albums haven't changed.
     *        (Not recommended for multiUpdate).
     * @param manualPlatformFullUpdate If true, the manager will rebuild its cache from the whole contents provided by the
     *        platform. Otherwise, it will add to its cache anything provided in a call to setContents.
     * @param context The context associated with this manager.
     */
    public AlbumManager(final String fileName, final FileManager fileManager, boolean resetFile,
            boolean manualPlatformFullUpdate, final Context context) {
        super(fileName, fileManager, URI, resetFile, manualPlatformFullUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // Iterates the platform album table. Each call to getNext yields at most one word.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {

            private int colAlbum;

            @Override
            protected void init(Cursor cursor) {
                // The column index is resolved once per cursor, so getNext does not look it up on
                // every row.
                this.colAlbum = cursor.getColumnIndex(PROJECTION[0]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                WordAction retval = null;

                // Rows are skipped until one has a usable title. Null is returned once the cursor
                // is exhausted, which ends the iteration.
                while (cursor.moveToNext()) {
                    String album = cursor.getString(this.colAlbum);
                    // An empty title is treated the same as a missing one, so no blank word
                    // reaches the grammar.
                    if (album != null && album.length() == 0) {
                        album = null;
                    }
                    if (album != null) {
                        // No pronunciation is supplied; the title alone forms the word.
                        retval = new WordAction(new Word(album, null), true);
                        break;
                    }
                }

                return retval;
            }
        };
    }
}
