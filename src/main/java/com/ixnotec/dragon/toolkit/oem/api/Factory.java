package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * Creates the platform implementations of the toolkit's handler type.
 */
public final class Factory {

    private Factory() {
    }

    /**
     * A handler on the looper of the calling thread.
     */
    public static NMTHandler createNMTHandler() {
        // The handler binds to the looper of the thread that calls this, so call it on the thread
        // that should run the tasks.
        return new HandlerOem();
    }
}
