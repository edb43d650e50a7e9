/*
 * Logs in through the Tencent QQ SDK. login creates the SDK instance with the configured app id
 * and, when SSO is supported, starts the SDK login. The returned token and openid then go to
 * LoginLoader.getSSOLoginInfo with the configured QQ account type. Success, cancel and errors are
 * all reported through YDLoginManager. The host activity has to pass its onActivityResult calls
 * here so the SDK can deliver the login result.
 */
package com.youdao.ydaccount.login;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.utils.StringUtil;

import org.json.JSONObject;

public class QQLogin extends BaseLogin {
    private Tencent mTencent;
    private Activity mActivity;

    @Override
    public void login(Activity activity) {
        this.mActivity = activity;
        // mActivity and mTencent are only set here, so onActivityResult and logout do nothing
        // until login has run.
        mTencent = Tencent.createInstance(YDAccountShareConfig.getInstance().getQqAppId(), mActivity.getApplicationContext());
        if (mTencent.isSupportSSOLogin(mActivity)) {
            SSOLogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logout() {
        if (mTencent != null) {
            mTencent.logout(mActivity);
        }
    }

    private void SSOLogin() {
        mTencent.login(mActivity, YDAccountShareConfig.getInstance().getQqScope(), new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // openid is URL-encoded because getSSOLoginInfo formats it into a URL;
                // access_token is passed unchanged.
                JSONObject jsonObject = (JSONObject) o;
                String accessToken = jsonObject.optString("access_token");
                String openId = StringUtil.URLEncodeUTF8(jsonObject.optString("openid"));
                getSSOLoginInfo(accessToken, openId);
            }

            @Override
            public void onError(UiError uiError) {
                deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onCancel() {
                YDLoginManager.getInstance(mActivity).deliverCancel();
            }
        });
    }

    private void getSSOLoginInfo(String accessToken, String openId) {
        // deliverSSOComplete is sent before the server exchange starts, so listeners hear that the
        // SDK step finished before success or error arrives.
        YDLoginManager.getInstance(mActivity).deliverSSOComplete();
        LoginLoader.getSSOLoginInfo(mActivity, YDAccountShareConfig.getInstance().getQqAcc(), accessToken, openId, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                YDLoginManager.getInstance(mActivity).deliverSuccess(response);
            }

            @Override
            public void onError(LoginException error) {
                deliverError(error);
            }
        });
    }

    private void deliverError(LoginException error) {
        YDLoginManager.getInstance(mActivity).deliverError(error);
    }
}
