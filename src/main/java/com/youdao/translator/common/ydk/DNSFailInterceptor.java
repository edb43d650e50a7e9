/*
 * Retries an OkHttp request once by address when the host name cannot be resolved. intercept()
 * passes the request on; on UnknownHostException it rethrows if the device has no network.
 * Otherwise it rebuilds the request through getIpHostRequest(), which takes an address from
 * DNSCache or from the fixed mHostIps table and keeps the original name in the Host header. Any
 * failure of that retry, and any other exception from the first attempt, reaches the caller.
 */
package com.youdao.translator.common.ydk;

import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youdao.TranslatorApplication;
import com.youdao.dnscache.DNSCache;
import com.youdao.dnscache.DomainInfo;
import com.youdao.translator.common.utils.NetworkUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class DNSFailInterceptor implements Interceptor {
    private static final String DICT_DOMAIN = "dict.translator.example";
    private static final String XUE_DOMAIN = "xue.translator.example";
    private static final String FANYI_DOMAIN = "fanyi.translator.example";
    private static final String YOUDAO_DOMAIN = "www.translator.example";
    /**
     * Fallback addresses per domain, consulted when DNSCache returns null; hosts not in the table
     * get null.
     */
    public static Map<String, String> mHostIps = new HashMap<>();

    public static final String[] DNS_DOMAINS = {DICT_DOMAIN, XUE_DOMAIN, FANYI_DOMAIN, YOUDAO_DOMAIN};
    static {
        mHostIps.put(DICT_DOMAIN, "203.0.113.10");
        mHostIps.put(XUE_DOMAIN, "203.0.113.10");
        mHostIps.put(FANYI_DOMAIN, "203.0.113.10");
        mHostIps.put(YOUDAO_DOMAIN, "203.0.113.27");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (UnknownHostException e) {
            // Without connectivity the resolve failure is not a DNS problem, so the original
            // exception is rethrown without a retry.
            if (!NetworkUtils.isNetworkAvailable(TranslatorApplication.getInstance())) {
                throw e;
            }

            try {
                // As an application interceptor (see NetWorkManager) this may call proceed() a
                // second time.
                response = chain.proceed(getIpHostRequest(request));
            } catch (Exception ee) {
                throw  ee;
            }
        }

        return response;
    }

    /**
     * 解析域名，用 IP 替换请求中的 host
     */
    private Request getIpHostRequest(Request request) {
        String host = request.url().getHost();

        // An empty host, or no address from getIpFromDNSCache(), returns the request unchanged, so
        // the retry repeats the same request.
        if (!TextUtils.isEmpty(host)) {
            String ipStr = getIpFromDNSCache(host);
            if (!TextUtils.isEmpty(ipStr)) {
                // The host text in the URL string is replaced by the address, and the Host header
                // is reset to the original name so the server still sees the domain.
                String urlString = request.urlString().replace(host, ipStr);
                Request.Builder builder = new Request.Builder()
                        .url(urlString)
                        .method(request.method(), request.body())
                        .headers(request.headers())
                        .tag(request.tag())
                        .removeHeader("Host")
                        .addHeader("Host", host);
                request = builder.build();
            }
        }

        return request;
    }

    private String getIpFromDNSCache(String url) {
        String host = mHostIps.get(url);

        DomainInfo[] domainInfos = DNSCache.getInstance().getDomainServerIp(url);
        if (domainInfos != null) {
            // Only the first DomainInfo is used and its url field is returned as the address; the
            // table value is used only when DNSCache returns null.
            DomainInfo domainModel = domainInfos[0];
            return domainModel.url;
        }
        return host;
    }

}
