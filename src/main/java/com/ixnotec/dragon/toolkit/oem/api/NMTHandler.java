package com.ixnotec.dragon.toolkit.oem.api;

/**
 * Runs tasks on the looper of one thread.
 */
public interface NMTHandler {

    /**
     * Returns false when the task could not be queued, for example after the looper has quit.
     */
    boolean post(Runnable r);

    boolean postDelayed(Runnable r, long delayMillis);

    /**
     * Runs r at once when called on the handler's own looper, else posts it.
     */
    void postToLooper(Runnable r);

    void removeCallbacks(Runnable r);
}
