package com.youdao.translator.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class HttpClientUtils {

    /**
     * Access point settings for an HttpClient: the proxy of the network in use, when it has one, is set on
     * the client; without one the client connects directly.
     */
    public static class HttpApnSetting {

        private HttpHost proxy;

        public HttpApnSetting(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a connectivity service no proxy is set and the client connects directly.
            ProxyInfo info = cm == null ? null : cm.getDefaultProxy();
            // A proxy needs both a host and a positive port; anything less leaves proxy null.
            if (info != null && info.getHost() != null && info.getPort() > 0) {
                proxy = new HttpHost(info.getHost(), info.getPort());
            }
        }

        /**
         * Without a proxy the client's parameters are left untouched, so a proxy already set on
         * the client stays.
         */
        public void setApn(HttpClient client) {
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
    }
}
