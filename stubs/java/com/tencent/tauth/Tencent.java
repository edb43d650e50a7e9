/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which is not served by any package registry.
 * Sign-in and sharing are handed to the QQ client (package com.tencent.mobileqq) by an intent, as
 * the SDK does; when QQ is not installed, the call fails through the listener's onError. QQ's
 * answer comes back as an activity result: RESULT_OK with the extras access_token, openid and
 * expires_in is a sign-in, an "error" extra (with "error_description") a failure, and anything
 * else a cancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String ACTION_SHARE_QQ = "com.tencent.tauth.action.SHARE_QQ";
    public static final String ACTION_SHARE_QZONE = "com.tencent.tauth.action.SHARE_QZONE";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_SHARE = 11102;
    public static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;
    private IUiListener loginListener;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return isQQInstalled(activity);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        loginListener = listener;
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra("client_id", appId).putExtra("scope", scope);
        return start(activity, intent, REQUEST_LOGIN, listener) ? 0 : -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && loginListener != null) {
            IUiListener listener = loginListener;
            loginListener = null;
            if (resultCode != Activity.RESULT_OK) {
                listener.onCancel();
            } else {
                handleLoginData(data, listener);
            }
        }
    }

    public void handleLoginData(Intent data, IUiListener listener) {
        if (data == null || data.getExtras() == null) {
            listener.onCancel();
            return;
        }
        Bundle extras = data.getExtras();
        if (extras.containsKey("error")) {
            listener.onError(new UiError(extras.getInt("error"), extras.getString("error_description"), null));
            return;
        }
        if (extras.getString("access_token") == null || extras.getString("openid") == null) {
            listener.onCancel();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                json.put(key, String.valueOf(extras.get(key)));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return;
        }
        listener.onComplete(json);
    }

    /**
     * The SDK's logout clears the access token and open id its Tencent object holds; this one
     * holds none.
     */
    public void logout(Context context) {
        // The session lives in the QQ client; nothing is kept here.
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, ACTION_SHARE_QQ, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, ACTION_SHARE_QZONE, params, listener);
    }

    private void share(Activity activity, String action, Bundle params, IUiListener listener) {
        Intent intent = new Intent(action).setPackage(QQ_PACKAGE).putExtra("client_id", appId).putExtras(params);
        // The SDK calls onComplete once QQ returns the share result; here it is called as soon as
        // QQ is started.
        if (start(activity, intent, REQUEST_SHARE, listener) && listener != null) {
            // The share is handed to QQ, which sends it.
            listener.onComplete(new JSONObject());
        }
    }

    private boolean start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        if (!isQQInstalled(activity)) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            }
            return false;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, e.getMessage(), null));
            }
            return false;
        }
    }

    private static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
