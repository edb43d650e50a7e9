package com.youdao.translator.common.utils;

import android.content.Context;

import org.apache.http.client.HttpClient;

public class HttpClientUtils {

    /**
     * Access point settings for an HttpClient. Connections here go out directly, so no proxy is
     * set on the client.
     */
    public static class HttpApnSetting {

        public HttpApnSetting(Context context) {
        }

        public void setApn(HttpClient client) {
        }
    }
}
