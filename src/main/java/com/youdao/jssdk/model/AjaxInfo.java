package com.youdao.jssdk.model;

import com.google.gson.JsonObject;

/**
 * An ajax call of the page: url, type (GET, POST or POST_WITH_IMG), data and async.
 */
public class AjaxInfo {
    private String url;
    private String type;
    private JsonObject data;
    /**
     * Defaults to true, so a call is asynchronous unless its data sets async to false.
     */
    private boolean async = true;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public JsonObject getData() {
        return data;
    }

    public boolean isAsync() {
        return async;
    }
}
