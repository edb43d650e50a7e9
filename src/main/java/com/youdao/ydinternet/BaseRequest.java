package com.youdao.ydinternet;

import com.android.volley.Request;

import java.util.Collections;
import java.util.Map;

/**
 * Base request for do HTTP request
 */
public abstract class BaseRequest {

    /**
     * Returns a tag for enclosing string request.
     */
    public String getTag() {
        // The URL doubles as the tag, so requests to the same URL share a tag.
        return getURL();
    }

    /**
     * Returns the HTTP method this request will use.
     */
    public int getMethod() {
        return Request.Method.GET;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public Map<String, String> getParams() {
        // Null means no form parameters.
        return null;
    }

    /**
     * Indicate whether VolleyManager should cache the response as default
     */
    public boolean shouldCache() {
        return true;
    }

    /**
     * Returns timeout in millis for executing request before timeouts
     */
    public int getTimeoutMs() {
        // A negative value is taken to mean no per-request timeout, leaving the default from the
        // configuration.
        return -1;
    }

    /**
     * Returns given times for retries
     */
    public int getNumRetries() {
        return 1;
    }

    /**
     * Returns specific URL for the request
     */
    abstract public String getURL();

}
