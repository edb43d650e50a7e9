package com.youdao.jssdk.jsbridge.handler;

import com.google.gson.JsonObject;

/**
 * Receives the page's answer to a native call.
 */
public interface ResponseCallback {
    /**
     * Called with the data the page put in its answer.
     */
    void onCallback(JsonObject data);
}
