package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.pcollections.TreePVector;

/**
 * A list that belongs to a ContentManager. The list must be updated by calling an update function to keep track of the
 * words. The accepted state is stored in a binary data file.
 */
class ContentList extends WordList {

    /**
     * Written first in the file; loadFile ignores any file whose first int differs, so changing
     * the layout needs a new value here.
     */
    private static int FILE_VERSION = 1;

    /**
     * Snapshot persisted to disk: accepted words, their checksum, and the id of the full list they
     * were accepted against.
     */
    private static class AcceptedState {

        final TreePVector<WordAction> acceptedList;
        final int acceptedChecksum;
        final String fullListId;

        AcceptedState(TreePVector<WordAction> acceptedList, int acceptedChecksum, String fullListUuid) {
            this.acceptedList = acceptedList;
            this.acceptedChecksum = acceptedChecksum;
            fullListId = fullListUuid;
        }
    }

    /**
     * Walks a change list and builds, step by step, the accepted list and checksum that would
     * result from applying it. Nothing is stored until acceptChanges or discardChanges, and only
     * one of the two may be called once.
     */
    private class WordIteratorBase implements WordIterator {

        private boolean _finished;
        private final int _count;

        private final TreePVector<WordAction> _oldAccepted;
        private TreePVector<WordAction> _newAccepted;
        private int _checksum;
        private final List<WordAction> _changeList;
        private int _numAccepted;
        private final Iterator<WordAction> _it;

        // iterator initialized with current accepted and changed lists.
        WordIteratorBase(TreePVector<WordAction> acceptedList, List<WordAction> changeList) {
            Assert.assertNotNull(changeList);
            Assert.assertNotNull(acceptedList);

            _changeList = changeList;

            _oldAccepted = acceptedList;
            _newAccepted = acceptedList;
            _checksum = acceptedList.isEmpty() ? 0 : _acceptedChecksum;

            _numAccepted = 0;
            _it = _changeList.iterator();
            _count = _changeList.size();

        }

        private void finish(boolean accept) {
            Checker.checkState(this, !_finished);

            _finished = true;
            // A null new list tells accept() to store nothing; it still clears the current
            // iterator.
            accept(this, _oldAccepted, accept ? _newAccepted : null, getChecksum()); // acceptedChecksum is set inside
        }

        @Override
        public void acceptChanges() {
            // If next() was never called, nothing changed, so this behaves like discardChanges.
            finish(_numAccepted > 0);
        }

        @Override
        public void discardChanges() {
            finish(false);
        }

        @Override
        public boolean hasNext() {
            return _it.hasNext();
        }

        @Override
        public WordAction next() {
            // The checksum starts from the checksum of the accepted list the iterator was created with.
            WordAction toBeDeleted = null;
            WordAction toBeAdded = null;

            // does not remove items from list, just keeps track of the ones accepted to be removed
            final WordAction next = _it.next();
            _numAccepted++;

            // updated accepted checksum; actions 1 and 3 add the word, anything else removes it
            if (next.getAction() == WordAction.ADD || next.getAction() == WordAction.UPDATE) {
                toBeAdded = new WordAction(next.getWord(), true);

                // also update checksum
                _checksum += next.getWord().hashCode();
                _newAccepted = _newAccepted.plus(toBeAdded);
            }
            else {
                toBeDeleted = new WordAction(next.getWord(), true);
                // A removal must match an entry already in the accepted list, otherwise the
                // assertion fails.
                if (_newAccepted.contains(toBeDeleted)) {
                    _newAccepted = _newAccepted.minus(toBeDeleted);
                    _checksum -= next.getWord().hashCode();
                }
                else {
                    // should always contain the deleted word
                    Assert.assertTrue(false);
                }
            }
            return next;
        }

        @Override
        public void remove() {
            // removal is not supported; the change list is read only
        }

        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public int getChecksum() {
            return _checksum;
        }
    } // class WordIteratorBase

    private final Object _syncObj;

    /**
     * Guards the two flags below; waiters block on this object, separate from the list lock.
     */
    private final Object _initSync = new Object();;
    private boolean _initializeComplete;
    private boolean _initializing;

    private final FileManager _fileManager;
    private final String _fileName;
    private final boolean _startFromScratch;
    private final AsyncTaskHandler _workerThreadHandler;

    private List<WordAction> _fullList;
    private String _fullListId;

    /* Unprocessed general changes */
    private List<WordAction> _changeList;

    /* Accepted grammar state */
    private int _acceptedChecksum;
    private TreePVector<WordAction> _acceptedList;

    /* Current iterator, if open */
    private WordIteratorBase _curIt;
    /* When an accept is being processed */
    private boolean _accepting;
    private TreePVector<WordAction> _acceptedList4It;
    private List<WordAction> _changeList4It;

    /**
     * The list is marked as initializing right away, so callers block until initialize() runs
     * instead of failing.
     */
    ContentList(ContentManager master, FileManager fileManager, String fileName, boolean startFromScratch, Object syncObject) {
        _fileManager = fileManager;
        _fileName = fileName;
        _startFromScratch = startFromScratch;

        _workerThreadHandler = new AsyncTaskHandler();

        // lists are synchronized on the object supplied by the manager
        _syncObj = syncObject;

        synchronized (_initSync) {
            _initializing = true;
        }
    }

    /**
     * Reuses the saved accepted state only when a rebuild was not requested and the saved full
     * list id equals fullListId. Otherwise it starts from an empty accepted list, so the whole
     * full list becomes the change list.
     */
    void initialize(List<WordAction> fullList, String fullListId, boolean rebuildGrammar) {
        List<WordAction> newChangeList;
        TreePVector<WordAction> newAcceptedList = null;
        int newAcceptedChecksum = 0;
        Assert.assertNotNull(fullListId);
        _fullListId = fullListId;

        if (!rebuildGrammar && !_startFromScratch) {
            // Read last contents
            AcceptedState as = loadFile();

            // Verify if sync is needed
            if (as != null && fullListId.equals(as.fullListId)) {
                newAcceptedList = as.acceptedList;
                newAcceptedChecksum = as.acceptedChecksum;
            }
        }

        if (newAcceptedList == null) {
            // No previous word list
            _fileManager.delete(_fileName); // delete to ensure new list always rebuilds
            newChangeList = fullList;
            newAcceptedList = TreePVector.empty();
        }
        else {
            // Calculate changes
            newChangeList = findChangeList(fullList, newAcceptedList);
        }

        // All four fields are swapped under one lock so readers never see a mix of old and new
        // state.
        synchronized (_syncObj) {
            _acceptedChecksum = newAcceptedChecksum;
            _acceptedList = newAcceptedList;
            _fullList = fullList;
            _changeList = newChangeList;
        }

        completeInitialization();
    }

    /**
     * Replaces the full list and recomputes the changes on the worker thread, then notifies the manager.
     */
    void updateFullList(final List<WordAction> fullList, final ContentManager manager) {
        // sync on the worker thread
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Find out what the changes are before making this new list the main one
                synchronized (_syncObj) {
                    _fullList = fullList;
                    _changeList = findChangeList(fullList, _acceptedList);
                    Logger.debug(this, "Word list sync real done");
                    manager.onSyncDone();
                }
            }
        });
    }

    @Override
    public boolean fullUpdateRequired() {
        waitForInitialization();

        synchronized (_syncObj) {

            // While an accept is pending on the worker thread, the stored lists are about to
            // change, so no full update is requested.
            if (_accepting) {
                // the list is currently being accepted
                Logger.debug(this, "Full update NOT required, the list is currently being accepted.");
                return false;
            }

            // Nothing has been accepted yet but there are words, so everything has to be built.
            if (_acceptedList.isEmpty() && !_fullList.isEmpty()) {
                // empty accept list
                Logger.debug(this, "Full update required, the accepted list is empty.");
                return true;
            }

            // Rebuilding from the full list is cheaper than applying more changes than there are
            // words.
            if (_changeList.size() > _fullList.size()) {
                // the change list is bigger than the full list
                Logger.debug(this, "Full update required, the change list is bigger than the full list.");
                return true;
            }
        }

        Logger.debug(this, "Full update NOT required.");
        return false;
    }

    @Override
    public int getAcceptedChecksum() {
        waitForInitialization();
        synchronized (_syncObj) {
            return _acceptedChecksum;
        }
    }

    /**
     * Returns an iterator over the full list of words, for full build.
     * Caution: accepting changes on this iterator will effectively accept the whole list.
     */
    @Override
    public WordIterator getFullIterator() {
        return getIterator(true);
    }

    @Override
    public WordIterator getModifiedIterator() {
        return getIterator(false);
    }

    private WordIterator getIterator(boolean fullList) {
        waitForInitialization();

        synchronized (_syncObj) {
            // A full iterator starts from an empty accepted list, so it lists every word as an
            // add. When the full list is empty, this falls through to the change iterator.
            if (fullList && !_fullList.isEmpty()) {
                // full list
                TreePVector<WordAction> emptyAcceptList = TreePVector.empty();
                _curIt = new WordIteratorBase(emptyAcceptList, _fullList);
            }
            else if (_accepting) {
                _curIt = new WordIteratorBase(_acceptedList4It, _changeList4It);
            }
            else {
                _curIt = new WordIteratorBase(_acceptedList, _changeList);
            }
            // Replaces any open iterator; accepting on the older one is then rejected.
            return _curIt;
        }
    }

    // blocks until initialization has completed
    private void waitForInitialization() {
        synchronized (_initSync) {
            while (!_initializeComplete) {
                Logger.debug(this, "Waiting for initialization to complete...");
                // If neither flag is set, this logs an error and returns without waiting.
                if (_initializing) {
                    try {
                        // Spurious wakeups and interrupts both loop back to recheck the flag.
                        _initSync.wait();
                        // let's check again
                        continue;
                    } catch (InterruptedException ie) {
                        // try again
                        continue;
                    }
                }

                // if we get here, we are not initialized and we are not initializing = bad!
                Logger.error(this, "Not initialized or initializing!");
                break;
            }
        }
    }

    private void completeInitialization() {
        synchronized (_initSync) {
            // Idempotent; a second call does nothing.
            if (!_initializeComplete) {
                _initializing = false;
                _initializeComplete = true;
                _initSync.notifyAll();
            }
        }
    }

    private void accept(WordIterator it, final List<WordAction> changeList, final TreePVector<WordAction> acceptedList,
                        final int checksum) {

        synchronized (_syncObj) {
            // Only the most recent iterator from getIterator may commit.
            if (it != _curIt) {
                // shouldn't happen, accepting an update that is not current one.
                Logger.error(this, "Can't accept changes on old iterator");
                return;
            }

            _curIt = null;

            // If differences in accepted list, update queues and file
            if (acceptedList != null) {
                Logger.debug(this, "Storing temporary list while accept finishes");
                // The result is exposed at once through the temporary lists. The stored lists are
                // replaced later on the worker thread, which keeps them in the order the tasks
                // were posted.
                _accepting = true;
                _acceptedList4It = acceptedList;
                _changeList4It = findChangeList(_fullList, acceptedList);
                _acceptedChecksum = checksum;

                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_syncObj) {
                            if (!_accepting) {
                                // no longer accepting - should never happen
                                Logger.error(ContentList.this, "Accepting unexpectedly interrupted");
                                return;
                            }

                            _acceptedList = acceptedList;
                            // Recomputed against the current full list, which may have been
                            // replaced since the iterator was created.
                            _changeList = findChangeList(_fullList, _acceptedList);

                            if (_acceptedList4It == acceptedList) {
                                _acceptedChecksum = checksum;
                                _acceptedList4It = null;
                                _changeList4It = null;
                                _accepting = false;
                            }
                            Logger.debug(this, "Updated accepted list");
                        }
                        // Written outside the outer block; saveFile takes the lock itself.
                        saveFile(new AcceptedState(acceptedList, checksum, _fullListId));
                    }
                });
            }
        }
    }

    /**
     * Finds the differences between newList and the accepted set, and returns this as a list of changes such that
     * applying to accepted we get to newList
     * NOTE: word items are compared using the equals() method.
     */
    private List<WordAction> findChangeList(List<WordAction> newList, List<WordAction> accepted) {
        // Returns newList itself, not a copy, when nothing is accepted.
        if (accepted.isEmpty()) {
            // changes are the whole list
            return newList;
        }

        List<WordAction> changeList = new ArrayList<WordAction>();
        // Each accepted entry can match at most one entry of newList, so duplicates are counted.
        // This comparison is quadratic in list size.
        List<WordAction> unmatched = new ArrayList<WordAction>(accepted);

        for (WordAction ai : newList) {
            if (unmatched.contains(ai)) {
                // remove from unmatched list so it doesn't get compared with the rest again;
                // what remains unmatched needs to be deleted.
                unmatched.remove(ai);
            }
            else {
                // Entries of newList with no remaining accepted match are added unchanged, keeping
                // their own action.
                changeList.add(ai);
            }
        }

        // Accepted entries never matched are emitted as removals (action false).
        for (WordAction ai : unmatched) {
            // words left in the accepted list are removed
            changeList.add(new WordAction(ai.getWord(), false));
        }

        return changeList;
    }

    private boolean saveFile(AcceptedState acceptedState) {
        // Synced here to be called from worker thread

        synchronized (_syncObj) {
            Logger.debug(this, "Writing to file " + _fileName);
            boolean success = false;
            ObjectOutputStream oos = ContentManager.createWriteStream(_fileManager, _fileName);
            if (oos != null) {
                try {
                    // File layout: version int, full list id as UTF, checksum int, then the word
                    // list; loadFile reads it in the same order.
                    oos.writeInt(FILE_VERSION);
                    oos.writeUTF(acceptedState.fullListId);
                    oos.writeInt(acceptedState.acceptedChecksum);

                    WordAction.writeListTo(acceptedState.acceptedList, oos);
                    success = true;
                    Logger.debug(this, "Saved " + acceptedState.acceptedList.size() + " items");
                }
                catch (IOException e) {
                    Logger.error(this, "Error reading to file " + _fileName, e);
                }
                try {
                    oos.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
            Logger.debug(this, "Done writing to file");
            return success;
        }
    }

    private AcceptedState loadFile() {
        synchronized (_syncObj) {
            Logger.debug(this, "Reading from file " + _fileName);
            TreePVector<WordAction> acceptedList = null;
            int acceptedChecksum = 0;
            String fullListId = null;

            ObjectInputStream ois = ContentManager.createReadStream(_fileManager, _fileName);
            if (ois != null) {
                try {
                    int version = ois.readInt();
                    // On a version mismatch or a read error the list stays null and the method
                    // returns null, which makes initialize rebuild from scratch.
                    if (version == FILE_VERSION) {
                        fullListId = ois.readUTF();
                        acceptedChecksum = ois.readInt();
                        acceptedList = WordAction.readPersistentListFrom(ois);
                        Logger.debug(this, "Loaded " + acceptedList.size() + " items");
                    }
                }
                catch (IOException e) {
                    Logger.error(this, "Error reading from file " + _fileName, e);
                }
                try {
                    ois.close();
                }
                catch (IOException e) {
                    // Ignore
                }

            }

            Logger.debug(this, "Done reading from file");
            return acceptedList == null ? null : new AcceptedState(acceptedList, acceptedChecksum, fullListId);
        }
    }

}
