package com.youdao.jssdk.jsbridge.entity;

import com.google.gson.JsonObject;

/**
 * One message between the page and native code: a call (handlerName, with callbackId when the
 * caller wants an answer), or an answer (responseId), with its data.
 */
public class Message {
    /**
     * Set only when the caller wants an answer; otherwise null.
     */
    public String callbackId;
    public String responseId;
    public String handlerName;
    public JsonObject data;
}
