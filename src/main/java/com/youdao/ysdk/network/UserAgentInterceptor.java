/*
 * An OkHttp interceptor that rewrites each outgoing request to carry a fixed User-Agent, then
 * passes it on down the chain.
 */
package com.youdao.ysdk.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Sends every request with the given User-Agent.
 */
public class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already set instead of adding a second one.
        Request request = chain.request().newBuilder().header("User-Agent", userAgent).build();
        return chain.proceed(request);
    }
}
