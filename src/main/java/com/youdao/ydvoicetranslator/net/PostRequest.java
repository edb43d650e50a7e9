/*
 * Public-field bundle for one POST: target URL, string parameters, files and their MIME types
 * keyed by field name, and a listener for the outcome.
 */
package com.youdao.ydvoicetranslator.net;

import java.io.File;
import java.util.Map;

public class PostRequest {

    public String webUrl;
    public Map<String, String> strs;
    public Map<String, File> files;
    public Map<String, MIMEType> mimes;
    public OnResponseListener onResponseListener;

    public PostRequest(String webUrl, Map<String, String> strs, Map<String, File> files, Map<String, MIMEType> mimes, OnResponseListener onResponseListener) {
        this.webUrl = webUrl;
        this.strs = strs;
        this.files = files;
        this.mimes = mimes;
        this.onResponseListener = onResponseListener;
    }
    /**
     * onResponse receives the reply body; onError takes no arguments, so no failure details reach
     * the listener.
     */
    public interface OnResponseListener {

        void onResponse(String response);

        void onError();
    }
}
