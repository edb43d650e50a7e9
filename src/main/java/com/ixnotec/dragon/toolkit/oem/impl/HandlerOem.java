/*
 * Wraps an android.os.Handler bound to one Looper, passing posts and removals straight through.
 * postToLooper adds a shortcut that runs the task inline when the caller is already on that
 * looper.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * NMTHandler over android.os.Handler, on the looper of the creating thread (or the main looper
 * when that thread has none).
 */
public class HandlerOem implements NMTHandler {

    private final Handler _handler;

    public HandlerOem() {
        // Looper.myLooper() is null on a plain thread that never prepared a looper, so such
        // callers get main-thread delivery.
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public HandlerOem(Looper looper) {
        _handler = new Handler(looper);
    }

    @Override
    public boolean post(Runnable r) {
        return _handler.post(r);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        return _handler.postDelayed(r, delayMillis);
    }

    @Override
    public void postToLooper(Runnable r) {
        // On a match the task runs synchronously and has finished before postToLooper returns;
        // from any other thread it only queues.
        if (Looper.myLooper() == _handler.getLooper()) {
            r.run();
        } else {
            _handler.post(r);
        }
    }

    @Override
    public void removeCallbacks(Runnable r) {
        // Removes only pending posts of r; a run already in progress is not stopped.
        _handler.removeCallbacks(r);
    }
}
