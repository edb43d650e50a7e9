/*
 * Holds the names and values the login flow shares: request and response field keys, third-party
 * scopes and type names, and URL templates. Most templates join the account server address from
 * YDAccountShareConfig to a path, and their %s slots are filled later with String.format. The
 * prefix, the CQ URL and the two registration URLs are computed once, when the class is first
 * initialised, so the config and CommonInfo must be set up before LoginConsts is first used.
 * Values set later are not seen by these constants.
 */
package com.youdao.ydaccount.constant;

import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccount.internet.CommonInfo;

public class LoginConsts {
    public static final String PRODUCT = "DICT";
    public static final String LOGIN_FROM_KEY = "from";
    public static final String LOGIN_TYPE_KEY = "type";

    public static final String QQ_SCOPE = "all";
    public static final String WEIBO_REDIRECT_URL = "http://www.dictapp.example/callback";
    public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
            "follow_app_official_microblog," + "invitation_write";

    // 微信登录授权范围
    public static final String WX_SCOPE = "snsapi_userinfo";

    // Error code from HTTP response;
    public static final String ERROR_CODE_KEY = "tpcode";
    // Error code from weixin;
    public static final String WX_ERR_CODE_KEY = "errcode";

    // Tencent Access Info
    public static final String TENCENT_OPEN_ID_KEY = "openid";
    public static final String TENCENT_ACCESS_TOKEN_KEY = "access_token";

    // Common Field
    public static final String URS_TOKEN_TYPE = "urstoken";
    public static final String LOGIN_COOKIE_KEY = "DICT_LOGIN";
    public static final String SESSION_COOKIE_KEY = "DICT_SESS";
    /**
     * Compared for exact equality with the URL of each finished page in
     * ThirdPartyWebLoginActivity.
     */
    public static final String LOGIN_SUCCESS_URL = "http://cidian.dictapp.example/weibo2cidian-success.html";
    /**
     * Not final, but reassigning it later does not change the URL constants below, which copied
     * its value when the class was initialised.
     */
    public static String HTTP_LOGIN_URL_PREFIX = YDAccountShareConfig.getInstance().getAccountServer();
    // Login
    public static final String URS_HTTP_LOGIN_URL = HTTP_LOGIN_URL_PREFIX + "/login?app=mobile&tp=urstoken&cf=7&show=true&pci=%s&um=true&product=DICT";
    // sso login
    public static final String SSO_HTTP_LOGIN_URL = HTTP_LOGIN_URL_PREFIX + "/login?app=mobile&product=DICT&tp=tpac&" +
            "cf=7&f=1&show=true&acc=%s&access_token=%s&opid=%s";
    /**
     * Three slots, in this order: acc, the authorization code, appid.
     */
    public static final String SSO_WX_LOGIN_URL = HTTP_LOGIN_URL_PREFIX + "/login?app=mobile&product=DICT&tp=tpac&" +
            "cf=7&f=1&show=true&acc=%s&code=%s&appid=%s";
    // Rp
    public static final String RP_URL = HTTP_LOGIN_URL_PREFIX + "/rp?app=mobile&product=DICT&tp=%s&al=%s";
    // Third-party login
    public static final String LOGIN_URL = HTTP_LOGIN_URL_PREFIX + "/login?app=mobile&product=DICT&tp=%s&cf=7&pci=%s";
    // Poll
    public static final String POLL_URL = HTTP_LOGIN_URL_PREFIX + "/poll?app=mobile&product=DICT&tp=%s";

    // DICT logic field
    public static final String PC_KEY = "pc";
    /**
     * PC_KEY and PCI_KEY name the fields read from the pc/pci response, and PC_KEY is also the
     * header name for the poll.
     */
    public static final String PCI_KEY = "pci";
    public static final String LO_KEY = "lo";
    public static final String ENCRYPT_KEY = "rsa";
    public static final String LOGIN_KEY = "login";
    public static final String USER_ID_KEY = "userid";
    public static final String USER_NAME_KEY = "username";
    public static final String USER_IMAGE_URL_KEY = "imageurl";
    public static final String USER_BIG_IMAGE_URL_KEY = "imageurl_big";

    // dict 第三方登录类型
    public static final String FROM_DICT_WEIBO = "tsina";
    public static final String FROM_DICT_QQ = "qq";

    /**
     * The JSON field that the poll response must carry for the token exchange to go ahead.
     */
    public static final String PERSIST_COOKIE_KEY = "DICT-PC";

    // Common
    // CQ
    public static final String CQ_URL = HTTP_LOGIN_URL_PREFIX + "/co/cq?app=mobile&cf=3&um=true&product=DICT" +
            CommonInfo.getInstance();

    // 163
    public static final String URL_REG_163 = "http://reg.163.com/reg/regClient.jsp?from="
            + CommonInfo.getInstance().getKeyfrom();

    /**
     * keyfrom is read once at class initialisation and appended without URL encoding; a null
     * keyfrom is appended as the text null.
     */
    public static final String URL_FORGET_163 = "http://reg.163.com/getpasswd/RetakePassword.jsp?from="
            + CommonInfo.getInstance().getKeyfrom();
}
