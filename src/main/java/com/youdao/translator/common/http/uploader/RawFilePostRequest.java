/*
 * Request that carries one File to be posted as the raw request body instead of as multipart
 * parts.
 */
package com.youdao.translator.common.http.uploader;

import com.youdao.ydvoicetranslator.net.PostRequest;

import java.io.File;
import java.util.Map;

public class RawFilePostRequest extends  PostRequest{
    public File file;

    public RawFilePostRequest(String webUrl, Map<String, String> strs, File file,OnResponseListener onResponseListener) {
        // files and mimes stay null; Poster reads the file field instead.
        super(webUrl, strs, null,null, onResponseListener);
        this.file = file;
    }
}
