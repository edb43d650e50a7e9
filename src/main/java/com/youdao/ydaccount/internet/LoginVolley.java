/*
 * Wraps the shared VolleyManager for the login code. It builds requests from a URL and optional
 * headers, and turns Volley errors into LoginException values for the listeners in LoginLoader and
 * the login classes. init has to be called before any request, because each request's getHeaders
 * reads the static sContext to reach the Params in YDLoginManager at send time.
 */
package com.youdao.ydaccount.internet;

import android.content.Context;

import com.youdao.ydaccount.login.Params;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.ydinternet.VolleyManager;
import com.youdao.ydinternet.YDNetworkResponse;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginVolley {
    /**
     * Written only by init and read by every request's getHeaders.
     */
    private static Context sContext;

    /**
     * Stores the context on every call but initialises VolleyManager only the first time, so a
     * later call replaces sContext and keeps the existing VolleyManager.
     */
    public static void init(Context context) {
        sContext = context;
        if (!VolleyManager.isInit()) {
            VolleyManager.init(context);
        }
    }

    public static void doStringRequest(final String url, final Map<String, String> headers, final YDLoginManager.NetworkListener<String> listener) {
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                return url;
            }

            // Starts from the Params' additional headers when present, then puts the caller's
            // headers over them, so for a key set in both the caller's value wins. Params are
            // looked up each time headers are built, not when the request object is created.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> additionalHeaders = new HashMap<String, String>();

                Params params = YDLoginManager.getInstance(sContext).getParams();
                if (params != null && params.getAdditionalHeaders() != null) {
                    additionalHeaders = params.getAdditionalHeaders();
                }

                if (headers != null) {
                    additionalHeaders.putAll(headers);
                }
                return additionalHeaders;
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String s) {
                listener.onSuccess(s);
            }

            @Override
            public void onError(VolleyError volleyError) {
                LoginException error = getLoginException(volleyError);
                listener.onError(error);
            }
        });
    }

    public static void doNetworkResponseRequest(final String url, final Map<String, String> headers, final YDLoginManager.NetworkListener<YDNetworkResponse> listener) {
        VolleyManager.getInstance().doNetworkResponseRequest(new BaseRequest() {
            @Override
            public String getURL() {
                return url;
            }

            // Merges headers the same way as doStringRequest. The listener gets the whole
            // YDNetworkResponse so that callers can read Set-Cookie headers, not just the body.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> additionalHeaders = new HashMap<String, String>();

                Params params = YDLoginManager.getInstance(sContext).getParams();
                if (params != null && params.getAdditionalHeaders() != null) {
                    additionalHeaders = params.getAdditionalHeaders();
                }

                if (headers != null) {
                    additionalHeaders.putAll(headers);
                }
                return additionalHeaders;
            }
        }, new VolleyManager.Listener<YDNetworkResponse>() {
            @Override
            public void onSuccess(YDNetworkResponse response) {
                listener.onSuccess(response);
            }

            @Override
            public void onError(VolleyError volleyError) {
                LoginException error = getLoginException(volleyError);
                listener.onError(error);
            }
        });
    }

    /**
     * Maps errors by type, checked in this order: timeout, network, server, then anything else as
     * UNKNOWN carrying the Volley message. A ServerError starts as SERVER_ERROR_1 and is refined
     * only from a readable JSON body.
     */
    public static LoginException getLoginException(VolleyError volleyError) {
        LoginException error;
        if (volleyError instanceof TimeoutError) {
            error = new LoginException(LoginException.ERROR_CODE.TIMEOUT_ERROR);
        } else if (volleyError instanceof NetworkError) {
            error = new LoginException(LoginException.ERROR_CODE.NETWORK_ERROR);
        } else if (volleyError instanceof ServerError) {
            error = new LoginException(LoginException.ERROR_CODE.SERVER_ERROR_1);
            NetworkResponse response = volleyError.networkResponse;
            if (response != null) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    String errorCode = new JSONObject(jsonString).optString("tpcode");
                    // tpcode is matched by prefix against the string forms of PASSWORD_ERROR and
                    // USER_NOT_EXIST. An absent tpcode is "" from optString and matches neither,
                    // and no match, no body or an unparsable body all leave SERVER_ERROR_1.
                    if (errorCode.startsWith(LoginException.ERROR_CODE.PASSWORD_ERROR.toString())) {
                        error = new LoginException(LoginException.ERROR_CODE.PASSWORD_ERROR);
                    } else if (errorCode.startsWith(LoginException.ERROR_CODE.USER_NOT_EXIST.toString())) {
                        error = new LoginException(LoginException.ERROR_CODE.USER_NOT_EXIST);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            error = new LoginException(LoginException.ERROR_CODE.UNKNOWN, volleyError.getMessage());
        }
        return error;
    }
}
