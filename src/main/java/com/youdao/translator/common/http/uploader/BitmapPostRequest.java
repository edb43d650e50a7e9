package com.youdao.translator.common.http.uploader;

import com.youdao.ydvoicetranslator.net.PostRequest;

import java.util.Map;

/**
 * Sends a picture, given as a string, as the plain-text request body; the multipart file and MIME
 * maps are left null.
 */
public class BitmapPostRequest extends PostRequest {
    public String picture;

    public BitmapPostRequest(String webUrl, Map<String, String> strs, String picture, OnResponseListener onResponseListener) {
        // Only the url, string parameters and listener go to PostRequest; the picture is kept in
        // this class.
        super(webUrl, strs, null, null, onResponseListener);
        this.picture = picture;
    }
}
