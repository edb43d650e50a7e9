/*
 * Holds the account server and the app ids and keys of each login platform, read from string
 * resources. init fills a new object completely and then publishes it in one assignment under the
 * class lock. getInstance therefore sees either no config or a full one, and throws until init has
 * run. Scopes and account types come from LoginConsts constants instead of resources.
 */
package com.youdao;

import android.content.Context;

import com.youdao.translator.R;
import com.youdao.ydaccount.constant.LoginConsts;

/**
 * Account and share settings: the account server and each platform's app id, scope and account
 * type. {@link #init(Context)} reads them from the app's resources; it must run before
 * LoginConsts loads, since LoginConsts reads the account server once.
 */
public class YDAccountShareConfig {
    private static YDAccountShareConfig sInstance;

    private String accountServer;
    private String qqAppId;
    private String weiboAppKey;
    private String wxAppId;
    private String wxAppSecret;

    public static synchronized void init(Context context) {
        YDAccountShareConfig config = new YDAccountShareConfig();
        config.accountServer = context.getString(R.string.account_server);
        config.qqAppId = context.getString(R.string.qq_app_id);
        config.weiboAppKey = context.getString(R.string.weibo_app_key);
        config.wxAppId = context.getString(R.string.wx_app_id);
        config.wxAppSecret = context.getString(R.string.wx_app_secret);
        // Assigned last, so a half-filled config is never visible to getInstance. Calling init
        // again replaces it with freshly read values.
        sInstance = config;
    }

    public static synchronized YDAccountShareConfig getInstance() {
        if (sInstance == null) {
            // Fails fast instead of returning null, so a missing init shows up at the first
            // caller.
            throw new IllegalStateException("YDAccountShareConfig.init() must be called.");
        }
        return sInstance;
    }

    public String getAccountServer() {
        return accountServer;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    /**
     * The scope and account getters return LoginConsts constants, so init does not affect them.
     */
    public String getQqScope() {
        return LoginConsts.QQ_SCOPE;
    }

    public String getQqAcc() {
        return LoginConsts.FROM_DICT_QQ;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return LoginConsts.WEIBO_REDIRECT_URL;
    }

    public String getWeiboScope() {
        return LoginConsts.WEIBO_SCOPE;
    }

    public String getWeiboAcc() {
        return LoginConsts.FROM_DICT_WEIBO;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public String getWxAppSecret() {
        return wxAppSecret;
    }

    public String getWxAppScope() {
        return LoginConsts.WX_SCOPE;
    }

    /**
     * A literal, unlike the other account getters, which read LoginConsts.
     */
    public String getWxAcc() {
        return "weixin";
    }
}
