/*
 * A Volley request that hands the raw response to the listener as a YDNetworkResponse, keeping
 * status, bytes, header map and full header array without decoding the body. Caching is off from
 * construction, and the listener receives the result on delivery.
 */
package com.youdao.ydinternet;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Just read bytes from inputstream and return the byte array directly
 * Not interested about content
 */
public class NetworkResponseRequest extends Request<YDNetworkResponse> {

    private final Response.Listener<YDNetworkResponse> mListener;

    public NetworkResponseRequest(int method, String url, Response.Listener<YDNetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // Disabled for every instance; a caller can still call setShouldCache(true) after
        // construction.
        setShouldCache(false);
        mListener = listener;
    }

    public NetworkResponseRequest(String url, Response.Listener<YDNetworkResponse> listener, Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<YDNetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // When the network layer already produced a YDNetworkResponse it passes through unchanged,
        // keeping its own full header array.
        if (response instanceof YDNetworkResponse) {
            return Response
                    .success((YDNetworkResponse) response, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            // Otherwise the plain response is copied field by field and the header array is built
            // from the header map by VolleyManager.convertHeaders.
            YDNetworkResponse ydNetworkResponse = new YDNetworkResponse(
                    response.statusCode,
                    response.data,
                    response.headers,
                    response.notModified,
                    response.networkTimeMs,
                    VolleyManager.convertHeaders(response.headers));
            // A cache entry is still derived from the headers even though caching is off by
            // default.
            return Response.success(ydNetworkResponse, HttpHeaderParser.parseCacheHeaders(response));
        }
    }


    @Override
    protected void deliverResponse(YDNetworkResponse response) {
        mListener.onResponse(response);
    }
}
