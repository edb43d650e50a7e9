/*
 * A Volley NetworkResponse extended with the complete array of Apache HTTP headers, which can hold
 * repeated header names that the inherited name-to-value map keeps only once. Each constructor
 * mirrors a superclass constructor and adds that array.
 */
package com.youdao.ydinternet;

import com.android.volley.NetworkResponse;

import java.util.Map;

import org.apache.http.Header;

public class YDNetworkResponse extends NetworkResponse {
    /**
     * Stored exactly as passed; the constructors neither copy nor check it.
     */
    public final Header[] allHeaders;

    public YDNetworkResponse(byte[] data, Map<String, String> headers, Header[] allHeaders) {
        super(data, headers);
        this.allHeaders = allHeaders;
    }

    public YDNetworkResponse(byte[] data, Header[] allHeaders) {
        super(data);
        this.allHeaders = allHeaders;
    }

    public YDNetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified, Header[] allHeaders) {
        super(statusCode, data, headers, notModified);
        this.allHeaders = allHeaders;
    }

    public YDNetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified, long networkTimeMs, Header[] allHeaders) {
        super(statusCode, data, headers, notModified, networkTimeMs);
        this.allHeaders = allHeaders;

    }
}
