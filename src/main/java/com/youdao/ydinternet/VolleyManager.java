/*
 * Keeps one process-wide Volley RequestQueue and ImageLoader. init builds them once and
 * getInstance returns them, but getInstance throws until init has run. Each call is described by a
 * BaseRequest: doStringRequest and doNetworkResponseRequest wrap it in a Volley request whose
 * headers, params, retry policy, cache flag and tag all come from it, and send success or failure
 * to a Listener. Every response passes through AllHeadersNetwork, which rebuilds it as a
 * YDNetworkResponse holding the full header list.
 */
package com.youdao.ydinternet;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.youdao.ydimage.LruMemoryImageCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Shared Volley request queue. Every response of its network keeps all of its headers
 * (a {@link YDNetworkResponse}), so repeated headers such as Set-Cookie survive.
 */
public class VolleyManager {

    /**
     * Volley delivers these callbacks through the queue's delivery, which by default runs on the
     * main thread.
     */
    public interface Listener<T> {
        void onSuccess(T t);

        void onError(VolleyError error);
    }

    /**
     * Set once under the class lock; later init calls leave it as it is.
     */
    private static VolleyManager sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;
    private final YDVolleyConfiguration mConfiguration;

    /**
     * A null cache directory falls back to a "volley" folder in the app cache. The queue starts
     * right away, so requests can be added as soon as the constructor returns.
     */
    private VolleyManager(Context context, YDVolleyConfiguration configuration) {
        mConfiguration = configuration;
        File cacheDir = configuration.getCacheDirectory();
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "volley");
        }
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir, configuration.getMaxCacheSizeInBytes()),
                new AllHeadersNetwork(new BasicNetwork(new HurlStack())));
        mRequestQueue.start();
        mImageLoader = new ImageLoader(mRequestQueue, LruMemoryImageCache.getInstance());
    }

    /**
     * Takes the default timeout and disk-cache size from the ydinternet Consts.
     */
    public static void init(Context context) {
        init(context, new YDVolleyConfiguration.Builder()
                .setTimeoutMs(com.youdao.ydinternet.constant.Consts.DEFAULT_TIMEOUT)
                .setMaxCacheSizeInBytes(com.youdao.ydinternet.constant.Consts.DEFAULT_DISK_USAGE_BYTES)
                .build());
    }

    /**
     * Only the first call has any effect, and a later call with another configuration is ignored.
     * The application context is used so that no activity is kept alive.
     */
    public static synchronized void init(Context context, YDVolleyConfiguration configuration) {
        if (sInstance == null) {
            sInstance = new VolleyManager(context.getApplicationContext(), configuration);
        }
    }

    public static synchronized boolean isInit() {
        return sInstance != null;
    }

    public static synchronized VolleyManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VolleyManager.init() must be called.");
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void doStringRequest(final BaseRequest baseRequest, final Listener<String> listener) {
        StringRequest request = new StringRequest(baseRequest.getMethod(), baseRequest.getURL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                }, new ErrorListener(listener)) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Takes the charset from the Content-Type header and falls back to UTF-8 when
                    // none is given, instead of the ISO-8859-1 that Volley's own StringRequest
                    // uses.
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // This fallback decodes with the platform's default charset.
                    parsed = new String(response.data);
                }
                // The cache entry comes from the response's cache headers; it is stored only if
                // caching is on for the request.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                // Headers and params are read from the BaseRequest when Volley builds the request,
                // not when this request object is created.
                return baseRequest.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return baseRequest.getParams();
            }
        };
        // Caching follows the BaseRequest's own flag.
        add(request, baseRequest, baseRequest.shouldCache());
    }

    public void doNetworkResponseRequest(final BaseRequest baseRequest, final Listener<YDNetworkResponse> listener) {
        NetworkResponseRequest request = new NetworkResponseRequest(baseRequest.getMethod(), baseRequest.getURL(),
                new Response.Listener<YDNetworkResponse>() {
                    @Override
                    public void onResponse(YDNetworkResponse response) {
                        listener.onSuccess(response);
                    }
                }, new ErrorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() {
                return baseRequest.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return baseRequest.getParams();
            }
        };
        // NetworkResponseRequest never caches.
        add(request, baseRequest, false);
    }

    private void add(Request<?> request, BaseRequest baseRequest, boolean shouldCache) {
        // A negative request timeout means the configured one is used. Example: -1 with a
        // configured 10000 gives 10000 ms, while 0 is kept as 0.
        int timeout = baseRequest.getTimeoutMs() >= 0 ? baseRequest.getTimeoutMs() : mConfiguration.getTimeoutMs();
        // Each try waits up to the timeout, and the number of retries is added after the first
        // attempt; the default backoff multiplier makes the timeout longer for each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, baseRequest.getNumRetries(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(shouldCache);
        // Requests that share a tag can be cancelled together through the queue's cancelAll.
        request.setTag(baseRequest.getTag());
        mRequestQueue.add(request);
    }

    /**
     * Makes one Header per map entry, and a null map gives an empty array; a map holds only one
     * value per name.
     */
    public static Header[] convertHeaders(Map<String, String> headers) {
        if (headers == null) {
            return new Header[0];
        }
        Header[] result = new Header[headers.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            result[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Passes a Volley error on to Listener.onError; both request kinds use it.
     */
    private static class ErrorListener implements Response.ErrorListener {
        private final Listener<?> mListener;

        ErrorListener(Listener<?> listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onError(error);
        }
    }

    /**
     * Hands every response on as a {@link YDNetworkResponse} carrying all of its headers.
     */
    private static class AllHeadersNetwork implements Network {
        private final Network mNetwork;

        AllHeadersNetwork(Network network) {
            mNetwork = network;
        }

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            // Errors from the wrapped network are passed on unchanged.
            NetworkResponse response = mNetwork.performRequest(request);
            List<com.android.volley.Header> all = response.allHeaders;
            Header[] headers;
            // allHeaders can be null when the response was built from a map only; then just one
            // value per name is left.
            if (all == null) {
                headers = convertHeaders(response.headers);
            } else {
                headers = new Header[all.size()];
                for (int i = 0; i < all.size(); i++) {
                    headers[i] = new BasicHeader(all.get(i).getName(), all.get(i).getValue());
                }
            }
            // Status, body, header map, not-modified flag and network time are carried over, and
            // the full header array is added.
            return new YDNetworkResponse(response.statusCode, response.data, response.headers,
                    response.notModified, response.networkTimeMs, headers);
        }
    }
}
