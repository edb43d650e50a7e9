/*
 * Bridges the Tencent QQ SDK sign-in with the account library's server login. The constructor
 * creates the Tencent client and one UI listener. login only stores the caller's listener.
 * onActivityResult passes the returned intent to the SDK. On completion, the SDK callback reads
 * access_token and openid, URL-encodes the openid, and calls getSSOLoginInfo. That method signals
 * SSO completion and exchanges the token with the server, then forwards success or error to the
 * stored listener. So login must be called before the result arrives, or the outcome is silently
 * dropped.
 */
package com.youdao.translator.data.login;

import android.content.Context;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.utils.StringUtil;

import org.json.JSONObject;

public class QQLogin {
    private Tencent tencent;
    private Context context;
    String scope;
    IUiListener listener;
    YDLoginManager.LoginListener<String> loginListener;

    public QQLogin(Context context, String scope, String appId) {
        this.context = context;
        tencent = Tencent.createInstance(appId, context);
        this.scope = scope;
        listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The response is cast to JSONObject. A missing key yields an empty string, which
                // is still sent on to the server.
                JSONObject object = (JSONObject) response;
                String access_token = object.optString("access_token");
                String openId = object.optString("openid");
                openId = StringUtil.URLEncodeUTF8(openId);
                getSSOLoginInfo(access_token, openId);
            }

            @Override
            public void onError(UiError uiError) {
                if (loginListener != null) {
                    // SDK errors are wrapped as an UNKNOWN LoginException carrying the SDK's
                    // message.
                    loginListener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN, uiError.errorMessage));
                }
            }

            @Override
            public void onCancel() {

            }
        };
    }

    /**
     * Returns a fresh object on each call, each with its own Tencent client and listener.
     */
    public static QQLogin getInstance(Context context, String scope, String appid) {
        return new QQLogin(context, scope, appid);
    }

    public void login(YDLoginManager.LoginListener<String> loginListener) {
        this.loginListener = loginListener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked, so every result passed in goes to the SDK.
        tencent.handleLoginData(data, listener);
    }

    private void getSSOLoginInfo(String token, String openId) {
        // Completion is announced to the manager before the network exchange starts, not after it
        // succeeds.
        YDLoginManager.getInstance(context).deliverSSOComplete();
        LoginLoader.getSSOLoginInfo(context, YDAccountShareConfig.getInstance().getQqAcc(), token, openId, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (loginListener != null) {
                    loginListener.onSuccess(response);
                }
            }

            @Override
            public void onError(LoginException loginException) {
                if (loginListener != null) {
                    loginListener.onError(loginException);
                }
            }
        });
    }
}
