/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served by any package registry. The access token that a sign-in returns.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String token;
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.token = values.getString("access_token");
        try {
            long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
            accessToken.expiresTime = System.currentTimeMillis() + expiresIn * 1000;
        } catch (NumberFormatException e) {
            accessToken.expiresTime = 0;
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }
}
