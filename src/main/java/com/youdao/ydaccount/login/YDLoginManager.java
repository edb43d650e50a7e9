/*
 * Runs the account login flow from a process-wide singleton. login picks a BaseLogin subclass by
 * reflection, stores the params and listener, and starts it, and the deliver methods carry the
 * outcome back to the listener. deliverSuccess refreshes the profile through YDProfileManager
 * before it reports success. The current login, params and listener are shared state that
 * releaseRefs drops once a result or cancel is delivered, so only one login is tracked at a time.
 * Stored user state lives in YDUserManager, which getLoginType, isLogin and logout read or reset.
 */
package com.youdao.ydaccount.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccount.constant.LoginConsts;
import com.youdao.ydaccount.internet.CommonInfo;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.internet.LoginVolley;
import com.youdao.ydaccount.profile.BaseProfile;
import com.youdao.ydaccount.profile.YDProfileManager;

public class YDLoginManager {

    // 登录方式 - 对应类名
    public enum LoginType {
        NETEASE("NetEaseLogin"),
        QQ("QQLogin"),
        WEIBO("WeiBoLogin"),
        WEIXIN("WeiXinLogin");

        private String name;

        LoginType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public interface NetworkListener<T> {
        void onSuccess(T response);
        void onError(LoginException e);
    }

    public interface LoginListener<T> {
        void onSSOComplete();
        void onSuccess(T response);
        void onError(LoginException e);
    }

    public interface CookieListener {
        void onSuccess();
        void onFailure();
        void onFailureAndLoggedIn();
    }

    private static YDLoginManager loginManager;
    /**
     * Holds the application context from the first getInstance call; later calls do not replace
     * it.
     */
    private static Context sContext;

    private BaseLogin baseLogin;
    private Params params;
    private LoginListener<String> loginListener;

    /**
     * Keeps only the application context, so the singleton does not hold an Activity, and
     * initialises LoginVolley once with it.
     */
    private YDLoginManager(Context context) {
        sContext = context.getApplicationContext();
        LoginVolley.init(sContext);
    }

    /**
     * 获取登录管理器单例
     */
    public static synchronized YDLoginManager getInstance(Context context) {
        if (loginManager == null) {
            loginManager = new YDLoginManager(context);
        }
        return loginManager;
    }

    /**
     * Refs are not released here, so a later success or error still reaches the same listener.
     */
    public void deliverSSOComplete() {
        if (loginListener != null) {
            loginListener.onSSOComplete();
        }
    }

    /**
     * The listener's onSuccess waits for a profile refresh. If the refresh fails, stored login
     * data is wiped and the listener gets the profile error instead, so a caller never sees
     * success without a loaded profile.
     */
    public void deliverSuccess(final String response) {
        YDProfileManager.getInstance(sContext).update(new NetworkListener<BaseProfile>() {
            @Override
            public void onSuccess(BaseProfile profile) {
                if(loginListener != null){
                    loginListener.onSuccess(response);
                }
                releaseRefs();
            }

            @Override
            public void onError(LoginException e) {
                // logout must run before deliverError, because deliverError releases baseLogin and
                // its logout would then be skipped.
                logout();
                deliverError(e);
            }
        });
    }

    public void deliverError(LoginException e) {
        if(loginListener != null){
            loginListener.onError(e);
        }
        releaseRefs();
    }

    /**
     * Ends the attempt without any callback to the listener.
     */
    public void deliverCancel() {
        releaseRefs();
    }

    /**
     * 设置公共请求参数
     *
     version 版本号
     keyfrom  来源
     model 手机
     mid 机器ID
     imei 硬件ID
     vendor 厂商
     screen 宽高
     abtest
     */
    public void setCommonInfo(String version, String keyfrom,
                              String model, String mid,
                              String imei, String vendor,
                              String screen, String abtest) {
        CommonInfo.getInstance().setVersion(version);
        CommonInfo.getInstance().setKeyfrom(keyfrom);
        CommonInfo.getInstance().setModel(model);
        CommonInfo.getInstance().setMid(mid);
        CommonInfo.getInstance().setImei(imei);
        CommonInfo.getInstance().setVendor(vendor);
        CommonInfo.getInstance().setScreen(screen);
        CommonInfo.getInstance().setAbtest(abtest);
    }

    public Params getParams() {
        return params;
    }

    /**
     * urstoken means NETEASE. The configured QQ or WEIBO account names, or the literals qq and
     * tsina, mean QQ and WEIBO. Only the configured WX account name means WEIXIN. An empty or
     * unknown type gives null.
     */
    public LoginType getLoginType() {
        String type = YDUserManager.getInstance(sContext).getType();
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("urstoken")) {
                return LoginType.NETEASE;
            } else if (type.equals(YDAccountShareConfig.getInstance().getQqAcc()) || type.equals("qq")) {
                return LoginType.QQ;
            } else if (type.equals(YDAccountShareConfig.getInstance().getWeiboAcc()) || type.equals("tsina")) {
                return LoginType.WEIBO;
            } else if (type.equals(YDAccountShareConfig.getInstance().getWxAcc())) {
                return LoginType.WEIXIN;
            }
        }
        return null;
    }

    public void register() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LoginConsts.URL_REG_163));
        // The flag is required because the Activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }

    public void forgetPwd() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LoginConsts.URL_FORGET_163));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }

    /**
     * An empty cookie falls back to the stored persistent cookie. When both are empty, onFailure
     * is called at once and no request is made. cookieListener is called directly, so it must not
     * be null.
     */
    public void refreshCookie(String cookie, final CookieListener cookieListener) {
        if (TextUtils.isEmpty(cookie)) {
            cookie = YDUserManager.getInstance(sContext).getPersistCookie();
            if (TextUtils.isEmpty(cookie)) {
                cookieListener.onFailure();
                return;
            }
        }
        // Starts a profile refresh whose outcome is ignored. It runs alongside the cookie refresh,
        // not after it, and it fails without a request when the user is not logged in.
        YDProfileManager.getInstance(sContext).update(new NetworkListener<BaseProfile>() {
            @Override
            public void onSuccess(BaseProfile response) {}

            @Override
            public void onError(LoginException e) {}
        });
        LoginLoader.refreshCookie(sContext, cookie, new NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                cookieListener.onSuccess();
            }

            @Override
            public void onError(LoginException e) {
                // Splits a failed refresh by whether the locally stored user still counts as
                // logged in.
                if (YDUserManager.getInstance(sContext).isLogin()) {
                    cookieListener.onFailureAndLoggedIn();
                } else {
                    cookieListener.onFailure();
                }
            }
        });
    }

    /**
     * 使用本地缓存的cookie刷新登录状态
     */
    public void isLogin(CookieListener listener) {
        refreshCookie(null, listener);
    }

    /**
     * Checks only the locally stored user fields, with no network call.
     */
    public boolean isLogin() {
        return YDUserManager.getInstance(sContext).isLogin();
    }

    /**
     * 按登录方式反射创建对应的登录实现并发起登录，结果通过listener回调
     */
    public void login(Activity activity, final Params params, LoginListener<String> listener) {
        // A second login started before the first delivers replaces these, so the first listener
        // is never called.
        this.params = params;
        loginListener = listener;

        try {
            // The class must sit in this package, extend BaseLogin and have an accessible
            // no-argument constructor. Any failure here, including a null params, is reported as
            // UNKNOWN through deliverError.
            Class<?> clx = Class.forName("com.youdao.ydaccount.login." + params.getLoginType());
            baseLogin = (BaseLogin)clx.newInstance();
            baseLogin.login(activity);
        } catch (Exception e) {
            deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN, e.getMessage()));
        }
    }

    /**
     * 清除本地的资料和登录信息
     */
    public void logout() {
        YDProfileManager.getInstance(sContext).clear();
        YDUserManager.getInstance(sContext).logout();
        if(baseLogin != null){
            baseLogin.logout();
        }
    }

    /**
     * Once a result or cancel has been delivered, baseLogin is null and the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(baseLogin != null){
            baseLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void releaseRefs() {
        params = null;
        baseLogin = null;
        loginListener = null;
    }
}
