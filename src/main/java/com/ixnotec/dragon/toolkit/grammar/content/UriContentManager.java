/*
 * Supplies the shared plumbing for content managers backed by a content provider URI. It registers
 * a ContentObserver on that URI and its descendants so that outside changes call onContentUpdate.
 * UriPlatformFullIterator runs one query, turns cursor rows into WordActions through a subclass's
 * init and getNext, and closes and drops the cursor as soon as getNext reports exhaustion.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Base class for a ContentManager that takes a content provider URI
 */
public abstract class UriContentManager extends ContentManager {
    /**
     * _uri is final, so it can only be assigned after super returns; initialize(resetFile) is
     * called last, once _uri holds its value.
     */
    protected UriContentManager(String fileName, FileManager fileManager, Uri uri, boolean resetFile,
            boolean manualPlatformFullUpdate, Context context) {
        super(fileName, fileManager, manualPlatformFullUpdate, context);
        _uri = uri;
        initialize(resetFile);
    }

    @Override
    protected void watchForContentUpdates(Context context) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and onChange is delivered on that thread.
        _observer = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                if (selfChange == false) {
                    onContentUpdate();
                }
            }
        };

        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is true, so a change to any URI beneath _uri also fires onChange.
        resolver.registerContentObserver(_uri, true, _observer);
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        if (_observer != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(_observer);
            _observer = null;
        }
    }

    /**
     * init runs from the constructor, before an anonymous subclass's own field initializers, so
     * fields set in init must not carry explicit initializers or those would overwrite the cached
     * values.
     */
    protected static abstract class UriPlatformFullIterator implements PlatformFullIterator {
        private Cursor _cursor;
        private WordAction _next = null;
        private final int _size;

        protected UriPlatformFullIterator(Context context, Uri uri, String[] projection) {

            // If the query throws, the error is logged and _cursor stays null, giving a size of 0
            // and an iterator that is empty from the start.
            try {
                ContentResolver resolver = context.getContentResolver();
                _cursor = resolver.query(uri, projection, null, null, null);
            } catch (Exception e) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }

            _size = getCursorSize();
        }

        protected UriPlatformFullIterator(Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder) {
            try {
                ContentResolver resolver = context.getContentResolver();
                _cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }

            _size = getCursorSize();
        }

        protected UriPlatformFullIterator(Cursor cursor) {
            _cursor = cursor;
            _size = getCursorSize();
        }

        /**
         * Counts every row the query returned, including rows getNext later skips. Example: 10
         * rows of which 3 are not visible give a size of 10 but at most 7 items.
         */
        private int getCursorSize() {
            int size = 0;
            if (_cursor != null) {
                init(_cursor);

                size = _cursor.getCount();
                // moveToPrevious leaves the cursor before the first row, so the first moveToNext
                // in getNext lands on row 0; an empty result is closed at once.
                if (_cursor.moveToFirst()) {
                    // rewind to before the first row
                    _cursor.moveToPrevious();
                } else {
                    // skip the empty list
                    _cursor.close();
                    _cursor = null;
                }
            }
            return size;
        }

        @Override
        public final boolean hasNext() {
            boolean hasNext = true;
            // A found item is held in _next so the following next() returns it instead of reading
            // another row; once getNext returns null, every later call reports false.
            if (_next == null) {
                _next = (_cursor == null) ? null : getNext(_cursor);

                if (_next == null && _cursor != null) {
                    _cursor.close();
                    _cursor = null;
                }
                hasNext = (_next != null);
            }
            return hasNext;
        }

        @Override
        public final WordAction next() {
            WordAction next;
            // Returns null rather than throwing when nothing is left, and works without a
            // preceding hasNext call.
            if (_next != null) {
                next = _next;
                _next = null;
            } else {
                next = (_cursor == null) ? null : getNext(_cursor);
                if (next == null && _cursor != null) {
                    _cursor.close();
                    _cursor = null;
                }
            }
            return next;
        }

        @Override
        public final void remove() {
            // do nothing, we can't remove items from the content provider here
        }

        @Override
        public final int getSize() {
            return _size;
        }

        /**
         * Get the next word action from the content provider
         * 
         * @param cursor the cursor of query results
         * @return the next WordAction, or null when the cursor is exhausted
         */
        protected abstract WordAction getNext(Cursor cursor);

        /**
         * Initialize values for use by getNext().
         * 
         * @param cursor the cursor of query results
         */
        protected abstract void init(Cursor cursor);
    }

    private ContentObserver _observer;
    protected final Uri _uri;
}
