/*
 * Identifier that lends one static worker thread to every instance built without its own handler.
 * Each handler request raises a shared user count, and each release of such an instance lowers it
 * once. The thread is created and started on the first request and stopped when the count returns
 * to zero.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

final class NVSLIdentifierImpl extends NVSLIdentifierBase {
    private static WorkerThread _workerThread;
    private static int _workerThreadCount;

    /**
     * This is true when no handler was passed. Only such instances decrement the shared count on
     * release.
     */
    private final boolean _hasWorkerThread;
    private boolean _released;

    public NVSLIdentifierImpl(FileManager fileManager) {
        this(fileManager, null);
    }

    public NVSLIdentifierImpl(FileManager fileManager, NMTHandler workerThread) {
        super(fileManager, workerThread);
        Checker.checkArgForNull("fileManager", fileManager);
        _hasWorkerThread = (workerThread == null) ? true : false;
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // The thread is created lazily, both on first use and after the last release stopped it.
        // Every call adds one user, which release must later remove.
        if (_workerThread == null) {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifierImpl");
            _workerThread.start();
        }
        _workerThreadCount++;
        return _workerThread.getHandler();
    }

    @Override
    public void release() {
        // The _released flag makes repeat calls no-ops, so each instance lowers the count at most
        // once. Nulling the thread at zero lets a later request start a fresh one.
        if (!_released) {
            _released = true;
            super.release();
            if (_hasWorkerThread) {
                _workerThreadCount--;
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                }
            }
        }
    }
}
