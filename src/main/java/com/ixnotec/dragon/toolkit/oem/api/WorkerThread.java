package com.ixnotec.dragon.toolkit.oem.api;

/**
 * A thread with its own looper, for lengthy work.
 */
public interface WorkerThread {

    void start();

    void stop();

    /**
     * Null until start has run; stop does not clear it.
     */
    NMTHandler getHandler();
}
