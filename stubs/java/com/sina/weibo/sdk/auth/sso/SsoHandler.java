/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served by any package registry. Single sign-on through the Weibo client (package com.sina.weibo):
 * authorize starts it for a result; authorizeCallBack reads the answer, RESULT_OK with the extras
 * access_token and expires_in being a sign-in, an "error" extra a failure, anything else a cancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SSO = "com.sina.weibo.remotessoservice";
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity activity;
    private final WeiboAuth weiboAuth;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent(ACTION_SSO).setPackage(WEIBO_PACKAGE)
                .putExtra("appKey", weiboAuth.getAuthInfo().appKey)
                .putExtra("redirectUri", weiboAuth.getAuthInfo().redirectUrl)
                .putExtra("scope", weiboAuth.getAuthInfo().scope);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            listener.onWeiboException(new WeiboException(e.getMessage()));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
