package com.youdao.jssdk.jsbridge.handler;

import com.youdao.jssdk.YDKManager;
import com.youdao.jssdk.jsbridge.entity.Message;

/**
 * Handles one JS API call; the answer goes back through the manager's response.
 */
public abstract class BaseJsHandler {
    protected YDKManager mYdkManager;

    /**
     * Must run before handle, since the handlers use mYdkManager without a null check.
     */
    public void setYdkManager(YDKManager ydkManager) {
        mYdkManager = ydkManager;
    }

    public abstract void handle(Message message);
}
