package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.BlockingIteratorList;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import junit.framework.Assert;

/**
 * Keeps one full list of platform content, mirrored to a gzip file, and hands it to every
 * ContentList created from it. File and list work runs on a single worker thread, platform reads
 * run on a separate rebuild thread, and listener callbacks run on the thread that built the
 * manager.
 */
abstract public class ContentManager {
    
    protected final Context _context;

    /**
     * These delays are in milliseconds. A pending update waits 10000 ms, and while more
     * notifications keep arriving it keeps waiting in 10000 ms steps, up to 3600000 ms (one hour).
     */
    private static final int SYNC_UP_DELAY = 10000;
    private static final int MAX_SYNC_UP_DELAY = 60 * 60000;
    /**
     * This value is written first in the file. A file with any other leading int is ignored on
     * read, so change it whenever the record layout changes.
     */
    private static final int FILE_VERSION = 12346;

    private final String _fileName;
    private final FileManager _fileManager;
    private final Handler _mainThreadHandler;
    private final Object _syncObj = new Object();
    private final List<WeakReference<ContentList>> _contentLists;

    private final AsyncTaskHandler _rebuildThreadHandler, _workerThreadHandler;
    private boolean _initializeComplete; // Only access on the worker thread;
    private final boolean _manualPlatformFullUpdate;

    private List<WordAction> _fullList; // Access while synced, or from the worker thread;
    private String _fullListUuid; // Access while synced, or from the worker thread;
    
    private boolean _initialized;
    
    private SyncListener _initListener, _updateListener;
    private boolean _ready;

    private PendingFullUpdate _pendingFullUpdate;
    private int _limit;
    
    public ContentManager(String fileName, FileManager fileManager, final boolean manualPlatformFullUpdate,
            Context context) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkArgForNull("fileManager", fileManager);
        Checker.checkArgForNull("context", context);

        _fileName = fileName;
        _fileManager = fileManager;
        _manualPlatformFullUpdate = manualPlatformFullUpdate;
        _context = context.getApplicationContext();
        
        _contentLists = new ArrayList<WeakReference<ContentList>>();
        // This handler is bound to the constructing thread's looper, so the manager must be built
        // on a thread that has a looper, such as the main thread.
        _mainThreadHandler = new Handler();
        
        _rebuildThreadHandler = new AsyncTaskHandler();
        _workerThreadHandler = new AsyncTaskHandler();
        
        _fullList = new ArrayList<WordAction>(0); // Empty until populated.    
        // By default at most 10000 platform items are kept in each full list.
        _limit = 10000;
    }

    /**
     * Calling this a second time fails. Loading runs on the worker thread, so it is ordered before
     * any ContentList registration posted after it.
     */
    protected void initialize(boolean resetFile) {
        Checker.checkState(this, !_initialized, "Already initialized");
        _initialized = true;
        watchForContentUpdates(_context);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                initialLoad(resetFile);
            }
        });
    }

    /**
     * A listener is only registered when the class tag is exactly "GrammarDepot". If sync has
     * already finished, the listener is called at once on the caller's thread instead of being
     * stored.
     */
    public void setInitListener(String clazz, SyncListener listener) {
        if (clazz != null && clazz.equals("GrammarDepot")) {
            if (_ready) {
                if (listener != null) {
                    listener.onDone(this);
                }
            } else {
                _initListener = listener;
            }
        }
    }

    public final void setLimit(int limit) {
        _limit = limit;
    }

    public void setUpdateListener(SyncListener listener) {
        _updateListener = listener;
    }
    
    public void release() {
        Checker.checkState(this, _initialized, "Not initialized");
        _initialized = false;
        stopWatchingForContentUpdates(_context);
        // The pending update is cancelled before the worker task runs, so no delayed refresh fires
        // after release.
        if (_pendingFullUpdate != null) {
            _pendingFullUpdate.cancel();
            _pendingFullUpdate = null;
        }
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clear the content list list - on the (only) worker thread.
                _contentLists.clear();
                // Write the last full-list to file - on the (only) worker thread.
                writeToFile(_fullList, _fullListUuid);
                // Nullify it, and cancel any existing re-build operations.
                _fullList = null;
                // Both handlers' queued work is dropped. A rebuild that is already running still
                // posts its result later, and that result is discarded because _fullList is now
                // null.
                _rebuildThreadHandler.cancelAll();
                _workerThreadHandler.cancelAll();
            }
        });
    }
    
    public WordList createWordList(final FileManager fileManager, final String fileName, boolean startFromScratch) {
        Checker.checkState(this, _initialized, "Not initialized");
        Checker.checkArgForNull("fileManager", fileManager);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkArgForCondition(fileName, "different from the ContentManager's file name",
                !fileName.equals(_fileName));
        // The ContentList shares _syncObj with this manager, so the two are locked together while
        // the full list is replaced.
        final ContentList list = new ContentList(this, fileManager, fileName, startFromScratch, _syncObj);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keep track of this content list.
                // Add to the content lists list - on the (only) worker thread.
                _contentLists.add(new WeakReference<ContentList>(list));
                // If we have already notified all the content lists - notify this one.
                if (_initializeComplete) { // Accessed from the (only) worker thread.
                    // A list created after initialization gets the current full list straight
                    // away. Lists created before it are reached by completeInitialization instead.
                    list.initialize(_fullList, _fullListUuid, false);
                }
            }
        });
        return list;
    }
    
    /**
     * Performs an immediate full update of all content. Content updates begin automatically, so in most
     * cases this is not needed.
     */
    public void forceRefresh() {
        Checker.checkState(this, _initialized, "Not initialized");
        goPlatformFullUpdate();
    }

    /**
     * Runs on the worker thread. If a file list exists, content lists are initialized from it
     * first; the platform rebuild then replaces it later. A UUID is generated only when the file
     * supplied none, so the UUID survives later rebuilds.
     */
    private void initialLoad(boolean resetFile) {
        List<WordAction> fullList = null;
        String fullListUuid = null;
        
        // Load the full-list from file, unless the file is to be reset.
        if (resetFile) {
            _fileManager.delete(_fileName);
        } else {
            Pair<List<WordAction>, String> pair = readFromFile();
            if (pair != null) {
                fullList = pair.first;
                fullListUuid = pair.second;
            }
        }
        // Whether the content lists have already been initialized.
        boolean completeCalledFromPop = false; 
        
        // If we have loaded the full-list from file, provide the content lists with it.
        if (fullList != null) {
            synchronized (_syncObj) {
                _fullList = fullList;
                _fullListUuid = fullListUuid;
            }
            completeInitialization(fullList, fullListUuid, false);
            completeCalledFromPop = true;
        }

        if (fullListUuid == null) {
            fullListUuid = UUID.randomUUID().toString();
        }

        // If we are set to not do platform-full-update, then there is no point immediately starting such an operation.
        // _fullList and _fullListUuid are only updated while synced.
        if (_manualPlatformFullUpdate) {
            if (fullList == null) {
                synchronized (_syncObj) {
                    _fullList = new ArrayList<WordAction>(0); // Empty until platform is manually queried.
                    _fullListUuid = fullListUuid;
                }
                completeInitialization(_fullList, fullListUuid, true);
                completeCalledFromPop = true;
            }
        } else {
            // Query the platform; the items are read on the rebuild thread and handed to the
            // content lists as they arrive.
            final PlatformFullIterator newFullList = getPlatformFullIterator();
            // An iterator that is null or empty falls to the else branch, which keeps any list
            // loaded from file rather than clearing it.
            if ((newFullList != null) && newFullList.hasNext()) {
                // Without a file list, content lists are given this growing list at once and read
                // items while the rebuild thread fills it.
                final BlockingIteratorList<WordAction> rebuildingList = new BlockingIteratorList<WordAction>(
                        newFullList.getSize());
                if (fullList == null) {
                    // Without a list from file, the list being built becomes the full-list.
                    synchronized (_syncObj) {
                        _fullList = rebuildingList;
                        _fullListUuid = fullListUuid;
                    }
                }
                // We only complete it here if we didn't have data from file
                if (!completeCalledFromPop) {
                    completeInitialization(rebuildingList, fullListUuid, true);
                }

                // Capture the full-list within the scope of this thread.
                final List<WordAction> fullList_f = _fullList;
                _rebuildThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<WordAction> fastList = new ArrayList<WordAction>();
                        WordAction word;
                        boolean repeat;
                        int itemCount = 0;
                        // The loop keeps the item that reaches the limit, so it can store up to
                        // _limit + 1 items; a limit of 0 still stores one. The last add passes
                        // true, which marks the blocking list as complete.
                        do {
                            word = newFullList.next();
                            // Stop after the last item, or once the limit is reached.
                            repeat = newFullList.hasNext();
                            if (itemCount >= _limit) {
                                repeat = false;
                            }
                            // Feed the list being built, and collect a plain copy of the items.
                            rebuildingList.add(word, !repeat);
                            fastList.add(word);
                            itemCount++;
                        } while (repeat);

                        // Post back to the worker thread to store the finished list and update ContentList instances
                        _workerThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_fullList != fullList_f) {
                                    // Did this list get invalidated while we were building it?
                                    Logger.warn(ContentManager.this, "Rebuild finished, but appears to have been aborted");
                                } else {
                                    String uuid;
                                    synchronized (_syncObj) {
                                        uuid = _fullListUuid;
                                        // If the content lists were not given the list being built,
                                        // hand them the finished one.
                                        if (rebuildingList != _fullList) {
                                            updateContentListsFullLists(fastList, uuid);
                                        }
                                        _fullList = fastList;
                                    }
                                    
                                    // Overwrite the file with the finished list.
                                    writeToFile(fastList, uuid);
                                }
                            }
                        });
                    }
                });
            } else {
                // The platform returned no content.
                synchronized (_syncObj) {
                    _fullListUuid = fullListUuid;
                }
                if (!completeCalledFromPop) {
                    completeInitialization(new ArrayList<WordAction>(0), fullListUuid, false);
                }
            }
        }
    }
    
    /**
     * Dead weak references are pruned here while every live list is initialized, all under the
     * lock. Listeners are then notified asynchronously on the main thread.
     */
    private void completeInitialization(List<WordAction> fullList, String fullListUuid, boolean rebuild) {
        synchronized (_syncObj) {
            _initializeComplete = true;
            for (int i = 0; i < _contentLists.size(); i++) {
                WeakReference<ContentList> listRef = _contentLists.get(i);
                ContentList contentList = listRef.get();
                if (contentList == null) {
                    // The content list has been Garbage Collected.
                    // We no longer have to notify it when the full-list needs
                    // updating.
                    // Remove it from the list.
                    // Note that i must be decremented so we can hit the
                    // next list item.
                    _contentLists.remove(i);
                    i--;
                } else {
                    // Let the content list know about the full list.
                    // So it can now do it's work.
                    contentList.initialize(fullList, fullListUuid, rebuild);
                }
            }
        }
        onSyncDone();
    }
    
    private void requestPlatformFullUpdate() {
        // If an update request is already in progress, simply ask for a reset.
        if (_pendingFullUpdate != null) {
            _pendingFullUpdate.reset();
        } else {
            // Request a new full-list from the platform after a delay, which is extended while the
            // platform keeps advertising updates, up to a maximum.
            _pendingFullUpdate = new PendingFullUpdate(SYNC_UP_DELAY, MAX_SYNC_UP_DELAY,
                    new PendingFullUpdate.FullUpdater() {
                        @Override
                        public void update(PendingFullUpdate pendingUpdate) {
                            // The updater only ever receives the update it was created for.
                            // Clearing the field before the refresh lets the next notification
                            // start a new timer.
                            Assert.assertEquals(_pendingFullUpdate, pendingUpdate);
                            _pendingFullUpdate = null;
                            goPlatformFullUpdate();
                        }
                    });
        }
    }

    private void goPlatformFullUpdate() {
        Logger.debug(this, "goPlatformFullUpdate() called");
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                platformFullUpdate();
            }
        });
    }
    
    /** Called from the (only) worker thread */
    private void platformFullUpdate() {
        // Unlike initialLoad, this path assumes the iterator is non-null.
        final PlatformFullIterator newFullList = getPlatformFullIterator();
        _rebuildThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A negative size hint is clamped to 0, because ArrayList rejects a negative
                // capacity.
                int size = newFullList.getSize();
                if (size < 0) {
                    size = 0;
                }
                final List<WordAction> list = new ArrayList<WordAction>(size);
                int itemCount = 0;
                // Here the limit is exact: at most _limit items are kept.
                while (newFullList.hasNext() && (itemCount < _limit)) {
                    list.add(newFullList.next());
                    itemCount++;
                }
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String uuid;
                        synchronized (_syncObj) {
                            // _fullList is set to null only by release, so a rebuild that finishes
                            // after release is dropped without writing the file.
                            if (_fullList == null) {
                                // The manager has been released.
                                return;
                            }
                            _fullList = list;
                            uuid = _fullListUuid;
                            updateContentListsFullLists(list, uuid);
                        }
                        writeToFile(list, uuid);
                    }
                });
            }
        });
    }
    
    /**
     * _ready is written and read only on the main handler's thread. Init listeners are called once
     * and then cleared; update listeners are called on every sync.
     */
    void onSyncDone() {
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _ready = true;
                if (_initListener != null) {
                    _initListener.onDone(ContentManager.this);
                    _initListener = null;
                }
                if (_updateListener != null) {
                    _updateListener.onDone(ContentManager.this);
                }
            }
        });
    }
    
    /**
     * The caller must hold _syncObj or be on the worker thread, because this method changes
     * _contentLists.
     */
    private void updateContentListsFullLists(List<WordAction> fullList, String uuid) {
        for (int i=0; i < _contentLists.size(); i++) {
            WeakReference<ContentList> listRef = _contentLists.get(i);
            ContentList contentList = listRef.get();
            if (contentList == null) {
                // The content list has been Garbage Collected.
                // We no longer have to notify it when the full-list needs
                // updating.
                // Remove it from the list.
                // Note that i must be decremented so we can hit the
                // next list item.
                _contentLists.remove(i);
                i--;
            } else { 
                // Let the content list know about the full list.
                // So it can now do it's work.
                contentList.updateFullList(fullList, this);
            }
        }
    }
    
    /**
     * Returns null when the file is missing, unreadable or has a different version, so the caller
     * falls back to the platform. A read error still closes the stream.
     */
    private Pair<List<WordAction>, String> readFromFile() {
        synchronized (_syncObj) {
            Logger.debug(this, "Reading from file " + _fileName);
            List<WordAction> fullList = null;
            String uuid = null;
            ObjectInputStream ois = createReadStream(_fileManager, _fileName);
            if (ois != null) {
                try {
                    int version = ois.readInt();
                    if (version == FILE_VERSION) {
                        uuid = ois.readUTF();
                        fullList = WordAction.readListFrom(ois);
                        Logger.debug(this, "Loaded " + fullList.size() + " items");
                    }
                } catch (IOException e) {
                    Logger.error(this, "Error reading from file " + _fileName, e);
                }
                try {
                    ois.close();
                } catch (IOException e) {
                    Logger.error(this, "Error closing file " + _fileName, e);
                }
            }
            Logger.debug(this, "Done reading from file");
            return fullList == null ? null : new Pair<List<WordAction>, String>(fullList, uuid);
        }
    }
    
    /**
     * The file is always rewritten in full: version, then UUID, then the list. The caller must
     * pass a non-null list.
     */
    private void writeToFile(List<WordAction> fullList, String uuid) {
        synchronized (_syncObj) {
            Logger.debug(this, "Writing to file " + _fileName);
            ObjectOutputStream oos = createWriteStream(_fileManager, _fileName);
            if (oos != null) {
                try {
                    oos.writeInt(FILE_VERSION);
                    oos.writeUTF(uuid);
                    WordAction.writeListTo(fullList, oos);
                    Logger.debug(this, "Saved " + fullList.size() + " items");
                } catch (IOException e) {
                    Logger.error(this, "Error writing to file " + _fileName, e);
                }
                try {
                    oos.close();
                } catch (IOException e) {
                    Logger.error(this, "Error saving file " + _fileName, e);
                }
            }
            Logger.debug(this, "Done writing to file");
        }
    }
    
    /**
     * If wrapping the stream fails, every stream opened so far is closed, so the caller sees
     * either a ready stream or null. GZIPInputStream reads the gzip header here, so a corrupt file
     * fails at this point.
     */
    static ObjectInputStream createReadStream(FileManager fileManager, String fileName) {
        InputStream is = fileManager.openFileForReading(fileName);
        if (is == null) {
            Logger.warn(ContentManager.class, "Fail to open read-stream for file " + fileName);
            return null;
        }
        GZIPInputStream zis = null;
        try {
            zis = new GZIPInputStream(is);
            return new ObjectInputStream(zis);
        } catch(Exception e) {
            Logger.error(ContentManager.class, "Error creating read-stream for file " + fileName, e);
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e1) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            return null;
        }
    }
    
    static ObjectOutputStream createWriteStream(FileManager fileManager, String fileName) {
        OutputStream os = fileManager.openFileForWriting(fileName);
        if (os == null) {
            Logger.warn(ContentManager.class, "Fail to open write-stream for file " + fileName);
            return null;
        }
        GZIPOutputStream zos = null;
        try {
            zos = new GZIPOutputStream(os);
            return new ObjectOutputStream(zos);
        } catch(Exception e) {
            Logger.error(ContentManager.class, "Error creating write-stream for file " + fileName, e);
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e1) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                }
            }
            return null;
        }
    }
    
    /**
     * Platform change notifications are ignored in manual mode; then only forceRefresh updates the
     * list.
     */
    protected void onContentUpdate() {
        if (!_manualPlatformFullUpdate) {
            requestPlatformFullUpdate();
        }
    }
    
    protected abstract PlatformFullIterator getPlatformFullIterator();
    protected abstract void watchForContentUpdates(Context c);
    protected abstract void stopWatchingForContentUpdates(Context c);
    
    /**
     * getSize is only a hint for sizing. It may be negative, and the real count comes from
     * hasNext.
     */
    protected interface PlatformFullIterator extends Iterator<WordAction> {
        int getSize();
    }
    
    private static class PendingFullUpdate {
        interface FullUpdater {
            void update(PendingFullUpdate pendingUpdate);
        }

        private final Handler _handler = new Handler();
        private final Runnable _runnable;

        private boolean _canceled;
        private boolean _reset;

        PendingFullUpdate(final int waitTime, final int maxWaitTime, final FullUpdater updater) {
            _runnable = new Runnable() {
                private int _waited;

                @Override
                public void run() {
                    // Each tick adds one waitTime. If no reset arrived during the tick, or the
                    // maximum is reached, the update fires once; otherwise the reset flag is
                    // cleared and the timer rearmed.
                    if (!_canceled) {
                        _waited += waitTime;
                        if (!_reset || (_waited >= maxWaitTime)) {
                            _canceled = true;
                            updater.update(PendingFullUpdate.this);
                        } else {
                            _reset = false;
                            _handler.postDelayed(_runnable, waitTime);
                        }
                    }
                }
            };
            _handler.postDelayed(_runnable, waitTime);
        }

        /**
         * Called when an update notification is received before the update is completed. Resets the timer to wait
         * longer for everything else to complete.
         */
        void reset() {
            _reset = true;
        }

        /**
         * Cancels the pending update - when the content manager is released.
         */
        void cancel() {
            _canceled = true;
            _handler.removeCallbacks(_runnable);
        }
    }
    
    public interface SyncListener {
        void onDone(ContentManager content);
    }

}
