/*
 * Runs a HandlerThread and exposes a handler on its looper for queued background work.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.HandlerThread;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;

/**
 * WorkerThread over android.os.HandlerThread.
 */
public class WorkerThreadOem implements WorkerThread {

    private final HandlerThread _thread;
    private NMTHandler _handler;

    public WorkerThreadOem(String name) {
        _thread = new HandlerThread(name);
    }

    @Override
    public void start() {
        _thread.start();
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // handler must be made here. Until start is called, getHandler returns null.
        _handler = new HandlerOem(_thread.getLooper());
    }

    @Override
    public void stop() {
        _thread.quit();
    }

    @Override
    public NMTHandler getHandler() {
        return _handler;
    }
}
