/*
 * Concrete recognizer that runs a native engine built from the given file manager and, when no
 * handler is supplied, uses one static worker thread shared by all instances.
 * getWorkerThreadHandler lazily creates and starts that thread and counts each handle it returns;
 * release decrements the count and stops the thread when the count reaches zero.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Class creating recognition
 */
/* package */final class ElvisRecognizerImpl extends ElvisRecognizerBase {

    /**
     * Makes release idempotent, so a repeated call cannot decrement the shared count twice.
     */
    private boolean _released = false;

    private static WorkerThread _workerThread;

    final private boolean _hasWorkerThread;

    /**
     * Static, so the count is shared by every instance using the common thread.
     */
    private static int _workerThreadCount = 0;

    /**
     * Create a recognizer instance.
     *
     * @param fileManager
     *            the file Manager
     */
    public ElvisRecognizerImpl(FileManager fileManager) {
        this(fileManager, null);
    }

    /**
     * Create a recognizer instance with a {@link NMTHandler}.
     *
     * @param fileManager
     *            the file manager
     * @param handler
     *            handler, if applicable
     */
    public ElvisRecognizerImpl(FileManager fileManager, NMTHandler handler) {
        super(new NativeElvisImpl(fileManager), handler);
        Checker.checkArgForNull("fileManager", fileManager);
        // Only instances built without a handler give back a count on release.
        this._hasWorkerThread = (handler == null);
   }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        if (_workerThread == null) {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerImpl");
            _workerThread.start();
        }
        _workerThreadCount++;
        return _workerThread.getHandler();
    }

    /**
     * Release resources
     */
    @Override
    public void release() {
        if (!this._released) {
            this._released = true;
            super.release();
            if( this._hasWorkerThread ) {
                _workerThreadCount--;
                // Two owning instances give a count of 2; the first release leaves 1 and keeps the
                // thread; the second stops it and clears the field so a later call starts a fresh
                // thread.
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                }
            }
        }
    }

}
