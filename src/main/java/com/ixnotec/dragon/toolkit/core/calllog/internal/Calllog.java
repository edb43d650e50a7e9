package com.ixnotec.dragon.toolkit.core.calllog.internal;

import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;

/**
 * The calllog implementation that the cloud services attach to a CalllogManager.
 */
public interface Calllog {

    void registerCalllogDataListener(CalllogManager.CalllogDataListener calllogDataListener);

    /**
     * Returns the builder for one application event.
     */
    SessionEventBuilder logAppEvent(String appName, String schemaVersion);

    String getCalllogRootParentId();

    void flushCallLogData();
}
