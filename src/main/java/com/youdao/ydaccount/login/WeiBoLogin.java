/*
 * Logs in through the Sina Weibo SDK. login builds the auth info from the configured app key,
 * redirect URL and scope. It uses SSO when the installed Weibo app's major version is at least 3,
 * and otherwise opens ThirdPartyWebLoginActivity with the Weibo account type as an extra. An SSO
 * token is exchanged through LoginLoader.getSSOLoginInfo, and the outcomes go to YDLoginManager.
 * onActivityResult must be forwarded here for the SsoHandler to finish authorisation.
 */
package com.youdao.ydaccount.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccount.activity.ThirdPartyWebLoginActivity;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.utils.LoginPkgUtil;

public class WeiBoLogin extends BaseLogin {
    /**
     * Package name whose installed version decides between SSO and the web login page.
     */
    private static final String WEIBO_PACKAGE_NAME = "com.sina.weibo";

    private Activity mActivity;
    private SsoHandler mSsoHandler;

    @Override
    public void login(Activity activity) {
        this.mActivity = activity;
        WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(mActivity.getApplicationContext(),
                YDAccountShareConfig.getInstance().getWeiboAppKey(), YDAccountShareConfig.getInstance().getWeiboRedirectUrl(),
                YDAccountShareConfig.getInstance().getWeiboScope());
        WeiboAuth weiboAuth = new WeiboAuth(mActivity.getApplicationContext(), authInfo);
        mSsoHandler = new SsoHandler(mActivity, weiboAuth);
        if (isSinaSDKSupportSSO()) {
            mSsoHandler.authorize(new AuthListener());
        } else {
            // On this path no SsoHandler authorisation starts; the account type travels to the
            // started activity under this extra key.
            Intent i = new Intent(mActivity, ThirdPartyWebLoginActivity.class);
            i.putExtra("com.youdao.ydaccount.third.party.type.key", YDAccountShareConfig.getInstance().getWeiboAcc());
            mActivity.startActivity(i);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * For example, "3.1.0" splits into three parts with major 3, so the result is true, while
     * "2.9" gives false. A version with no dot such as "5" gives false because arr.length is 1. A
     * non-numeric major throws, is caught and gives false, and a null version name also gives
     * false.
     */
    private Boolean isSinaSDKSupportSSO() {
        String weiboVersion = LoginPkgUtil.getPkgVersionName(mActivity, WEIBO_PACKAGE_NAME);
        if (weiboVersion != null) {
            try {
                String[] arr = weiboVersion.split("\\.");
                if (arr.length > 1) {
                    Integer i = Integer.valueOf(arr[0]);
                    if (i >= 3) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // Only a parsed token whose session is valid continues. getSSOLoginInfo gets an empty
            // openId because only the token is taken from the bundle.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                getSSOLoginInfo(accessToken.getToken(), "");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
        }

        @Override
        public void onCancel() {

        }
    }

    private void getSSOLoginInfo(String accessToken, String openId) {
        // As in QQLogin, SSO completion is reported before the server exchange, here with the
        // configured Weibo account type.
        YDLoginManager.getInstance(mActivity).deliverSSOComplete();
        LoginLoader.getSSOLoginInfo(mActivity, YDAccountShareConfig.getInstance().getWeiboAcc(), accessToken, openId, new YDLoginManager.NetworkListener<String>() {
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
