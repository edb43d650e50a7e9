/*
 * Bridges the Tencent QQ SDK login to the app's account login. The SDK result delivered through
 * onActivityResult is parsed for an access token and an openid, which LoginLoader exchanges for
 * the account's login info. login only stores the listener that later receives the final success
 * or error. Each getInstance call builds a new object and a new Tencent instance.
 */
package com.youdao.translator.model;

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
    YDLoginManager.LoginListener<String> loginListener;
    public static QQLogin getInstance(Context context, String scope, String appid) {
        return new QQLogin(context, scope,appid);

    }
    IUiListener listener;
    public QQLogin(Context context, String scope, String appid) {
        this.context = context;
        tencent = Tencent.createInstance(appid, context);
        this.scope = scope;
        listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The cast assumes the SDK passes a JSONObject; optString gives empty strings for
                // a missing token or openid, and these are still forwarded.
                final JSONObject jobj = (JSONObject) response;
                String accessToken = jobj.optString("access_token");
                String openid = jobj.optString("openid");
                // openid is URL-encoded as UTF-8 before it enters the exchange request; the token
                // is passed unchanged.
                openid = StringUtil.URLEncodeUTF8(openid);
                getSSOLoginInfo(accessToken, openid);
            }

            @Override
            public void onError(UiError uiError) {
                if(loginListener != null){
                    // SDK errors are reported with the UNKNOWN code and the SDK's message, and
                    // only when a listener has been set.
                    loginListener.onError(new LoginException(LoginException.ERROR_CODE.UNKNOWN, uiError.errorMessage));
                }
            }

            @Override
            public void onCancel() {

            }
        };
    }
    public void login(YDLoginManager.LoginListener<String> loginListener) {
        this.loginListener = loginListener;
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // requestCode and resultCode are ignored; the SDK reads data and calls back into listener.
        tencent.handleLoginData(data, listener);
    }
    private void getSSOLoginInfo(String accessToken, String openid) {
        // Signals the account manager that the SSO step has finished before the network exchange
        // starts.
        YDLoginManager.getInstance(context).deliverSSOComplete();
        LoginLoader.getSSOLoginInfo(context, YDAccountShareConfig.getInstance().getQqAcc(), accessToken, openid, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                if(loginListener != null){
                    loginListener.onSuccess(response);
                }
            }

            @Override
            public void onError(LoginException error) {
                if(loginListener != null){
                    loginListener.onError(error);
                }
            }
        });
    }

}
