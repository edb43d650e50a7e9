/*
 * Holds one shared OkHttpClient with 10-second timeouts, the persisted cookie manager, a
 * user-agent network interceptor and the DNS fallback application interceptor. The client is built
 * when the class is initialised, so TranslatorCookieManager.init() must have run first, or
 * getInstance() there returns null and no cookie handler is set.
 */
package com.youdao.translator.common.ydk;

import com.squareup.okhttp.OkHttpClient;
import com.youdao.ysdk.YSDK;
import com.youdao.ysdk.network.UserAgentInterceptor;

import java.util.concurrent.TimeUnit;

public class NetWorkManager {

    public static final NetWorkManager sNetWorkManager = new NetWorkManager();
    private final OkHttpClient mOkHttpClient;

    public static NetWorkManager getInstance() {
        return sNetWorkManager;
    }

    private NetWorkManager() {
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setCookieHandler(TranslatorCookieManager.getInstance());
        mOkHttpClient.networkInterceptors().add(new UserAgentInterceptor(YSDK.DEFAULT_USER_AGENT));
        // Added as an application interceptor, which OkHttp lets call proceed() more than once,
        // unlike network interceptors.
        mOkHttpClient.interceptors().add(new DNSFailInterceptor());
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    @Override
    public OkHttpClient clone() {
        return mOkHttpClient.clone();
    }

}
