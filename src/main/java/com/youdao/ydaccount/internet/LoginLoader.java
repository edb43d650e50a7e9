/*
 * Runs the account-server calls that turn a third-party token or a persistent cookie into a stored
 * login, plus the key-fetch call used by password login. Each method hands a URL and optional
 * headers to LoginVolley. On success it decodes the body with the charset from the response
 * headers (UTF-8 when none is given), reads JSON fields, and pulls the DICT_SESS and DICT_LOGIN
 * values out of Set-Cookie headers with parseSetCookie. When the required values are present, the
 * user is written through YDUserManager before the caller's listener gets the raw JSON. Otherwise,
 * or on any exception, the listener gets an UNKNOWN LoginException, while network failures pass
 * through as LoginVolley mapped them.
 */
package com.youdao.ydaccount.internet;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.ydaccount.constant.LoginConsts;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;
import com.youdao.ydinternet.YDNetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoader {

    /**
     * thirdType, accessToken and openId are formatted into SSO_HTTP_LOGIN_URL in that order, and
     * the CommonInfo instance's string form is appended. Success needs five non-empty values:
     * username, userid and DICT-PC from the body, plus both cookies from the headers. imageurl_big
     * may be missing and is then stored as null. thirdType is stored as the user's login type.
     */
    public static void getSSOLoginInfo(final Context context, final String thirdType, String accessToken, String openId, final YDLoginManager.NetworkListener<String> listener) {
        String url = String.format(LoginConsts.SSO_HTTP_LOGIN_URL, thirdType, accessToken, openId) + CommonInfo.getInstance();
        LoginVolley.doNetworkResponseRequest(url, null, new YDLoginManager.NetworkListener<YDNetworkResponse>() {
            @Override
            public void onSuccess(YDNetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String userName = jsonObject.optString("username");
                    String userId = jsonObject.optString("userid");
                    String persistCookie = jsonObject.optString("DICT-PC");
                    String imageUrl = jsonObject.optString("imageurl_big", null);
                    String sessionCookie = parseSetCookie(response.allHeaders, "DICT_SESS");
                    String loginCookie = parseSetCookie(response.allHeaders, "DICT_LOGIN");
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(persistCookie)
                            && !TextUtils.isEmpty(sessionCookie) && !TextUtils.isEmpty(loginCookie)) {
                        YDUserManager.getInstance(context).update(userName, userId, persistCookie, sessionCookie, loginCookie, thirdType, imageUrl);
                        listener.onSuccess(jsonString);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached both when a required value is empty and when decoding or JSON parsing
                // throws, so the caller gets the same UNKNOWN code for either case.
                listener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onError(LoginException error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Sends persistCookie as a DICT-PC request header to CQ_URL. Unlike getSSOLoginInfo, the
     * persistent cookie is not read from the body: the emptiness check on persistCookie tests the
     * argument. So success depends on username, userid and the two Set-Cookie values in the
     * response.
     */
    public static void getAccessToken(final Context context, final String thirdType, final String persistCookie, final YDLoginManager.NetworkListener<String> listener) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("DICT-PC", persistCookie);
        LoginVolley.doNetworkResponseRequest(LoginConsts.CQ_URL, headers, new YDLoginManager.NetworkListener<YDNetworkResponse>() {
            @Override
            public void onSuccess(YDNetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String userName = jsonObject.optString("username");
                    String userId = jsonObject.optString("userid");
                    String imageUrl = jsonObject.optString("imageurl_big", null);
                    String sessionCookie = parseSetCookie(response.allHeaders, "DICT_SESS");
                    String loginCookie = parseSetCookie(response.allHeaders, "DICT_LOGIN");
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(persistCookie)
                            && !TextUtils.isEmpty(sessionCookie) && !TextUtils.isEmpty(loginCookie)) {
                        YDUserManager.getInstance(context).update(userName, userId, persistCookie, sessionCookie, loginCookie, thirdType, imageUrl);
                        listener.onSuccess(jsonString);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onError(LoginException error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Sends the same request as getAccessToken, but the body's boolean login field decides the
     * outcome. A false or absent field (optBoolean defaults to false) clears the stored user and
     * then still reports UNKNOWN to the listener. A true field updates the user only when
     * DICT_LOGIN came back non-empty. In that case username, userid and the session cookie are
     * stored as received, possibly empty or null, and the login type comes from the body's from
     * field.
     */
    public static void refreshCookie(final Context context, final String persistCookie, final YDLoginManager.NetworkListener<String> listener) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("DICT-PC", persistCookie);
        LoginVolley.doNetworkResponseRequest(LoginConsts.CQ_URL, headers, new YDLoginManager.NetworkListener<YDNetworkResponse>() {
            @Override
            public void onSuccess(YDNetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    boolean isLogin = jsonObject.optBoolean("login");
                    if (!isLogin) {
                        YDUserManager.getInstance(context).clear();
                    } else {
                        String userName = jsonObject.optString("username");
                        String userId = jsonObject.optString("userid");
                        String imageUrl = jsonObject.optString("imageurl_big", null);
                        String from = jsonObject.optString("from");
                        String sessionCookie = parseSetCookie(response.allHeaders, "DICT_SESS");
                        String loginCookie = parseSetCookie(response.allHeaders, "DICT_LOGIN");
                        if (!TextUtils.isEmpty(loginCookie)) {
                            YDUserManager.getInstance(context).update(userName, userId, persistCookie, sessionCookie, loginCookie, from, imageUrl);
                            listener.onSuccess(jsonString);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onError(LoginException error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Formats loginType and al into RP_URL, appends CommonInfo, and uses a plain string request.
     * Only the body is used: it is parsed into a JSONObject for the listener, and a body that is
     * not valid JSON becomes UNKNOWN.
     */
    public static void getPCAndPCI(String loginType, String al, final YDLoginManager.NetworkListener<JSONObject> listener) {
        String url = String.format(LoginConsts.RP_URL, loginType, al) + CommonInfo.getInstance();
        LoginVolley.doStringRequest(url, null, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    listener.onSuccess(new JSONObject(response));
                } catch (JSONException e) {
                    listener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
                }
            }

            @Override
            public void onError(LoginException error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Scans Set-Cookie headers (header names are case-insensitive) for a segment that starts with
     * cookieKey. This is a prefix match, so a longer cookie name with the same start also matches.
     * Returns null when nothing matches.
     */
    public static String parseSetCookie(Header[] headers, String cookieKey) {
        // Headers are checked in array order, and within a header its segments left to right; the
        // first segment that matches ends the search.
        for (Header header : headers) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                String[] values = header.getValue().split(";");
                for (String value : values) {
                    if (value.startsWith(cookieKey)) {
                        // For a header value "DICT_SESS=abc; Path=/", the first segment matches
                        // and "abc" is returned. A matching segment without "=" gives indexOf -1,
                        // so substring(0) returns the whole segment.
                        int idxEq = value.indexOf("=");
                        return value.substring(idxEq + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds one BasicHeader per map entry, in the map's iteration order; an empty map gives an
     * empty array.
     */
    public static Header[] convertHeaders(Map<String, String> headers) {
        Header[] arrHeaders = new Header[headers.size()];
        int cur = 0;
        for(Map.Entry<String, String> entry : headers.entrySet()) {
            Header header = new BasicHeader(entry.getKey(), entry.getValue());
            arrHeaders[cur] = header;
            cur++;
        }
        return arrHeaders;
    }
}
