package com.ixnotec.dragon.toolkit.core.calllog;

/**
 * Sends call-log data to the server.
 */
public interface CalllogSender {

    /**
     * Told whether the data was sent.
     */
    interface SenderListener {
    }
}
