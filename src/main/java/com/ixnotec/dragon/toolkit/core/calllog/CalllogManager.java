package com.ixnotec.dragon.toolkit.core.calllog;

import com.ixnotec.dragon.toolkit.core.calllog.internal.Calllog;

/**
 * Collects call-log events of the application and hands them to the calllog implementation that
 * the cloud services attach.
 */
public class CalllogManager {

    /**
     * Receives the call-log data ready to be sent.
     */
    public interface CalllogDataListener {
    }

    /**
     * Null until attachCalllogImpl(); a later attach replaces the earlier implementation.
     */
    private Calllog _calllog;

    public void attachCalllogImpl(Calllog calllog) {
        _calllog = calllog;
    }
}
