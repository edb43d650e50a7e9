/*
 * Keeps the signed-in user's name, id, cookies, account type and avatar URL in a lazily created
 * singleton that mirrors one JSON string in LoginPrefUtil preferences. getInstance loads that
 * string once, update and logout rewrite it after every change, and toString produces the stored
 * format. isLogin and the cookie helpers derive login state and request headers from the current
 * fields.
 */
package com.youdao.ydaccount.login;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.ydaccount.utils.LoginPrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YDUserManager {
    private static YDUserManager sManager;

    private String userName;           // 用户昵称
    private String userId;             // 通行证账号
    private String persistCookie;      // 有道永久cookie
    private String sessionCookie;      // 有道httponly session cookie
    private String loginCookie;        // 有道httponly login cookie
    private String type;               // 第三方来源（邮箱、qq、weibo）
    private String imageUrl;           // 头像url

    /**
     * Starts from an empty manager, so if the stored string is missing or fails to parse, the
     * exception is caught and the empty manager is kept. A stored object with user_id and
     * session_cookie keys is read with type urstoken and no image URL, then written back in the
     * toString layout, so the next load takes the other branch.
     */
    public static synchronized YDUserManager getInstance(Context context) {
        if (sManager == null) {
            LoginPrefUtil.init(context.getApplicationContext());
            sManager = new YDUserManager();
            String login_info = LoginPrefUtil.getString("com.youdao.account_info", null);
            try{
                JSONObject jsonObject = new JSONObject(login_info);
                if (jsonObject.has("user_id") && jsonObject.has("session_cookie")) {
                    sManager = new YDUserManager(jsonObject.optString("user_name", null),
                            jsonObject.optString("user_id", null),
                            jsonObject.optString("persist_cookie", null),
                            jsonObject.optString("session_cookie", null),
                            jsonObject.optString("login_cookie", null),
                            "urstoken",
                            null);
                    LoginPrefUtil.putString("com.youdao.account_info", sManager.toString());
                }else{
                    sManager = new YDUserManager(jsonObject.optString("username", null),
                            jsonObject.optString("userid", null),
                            jsonObject.optString("DICT-PC", null),
                            jsonObject.optString("DICT_SESS", null),
                            jsonObject.optString("DICT_LOGIN", null),
                            jsonObject.optString("type", null),
                            jsonObject.optString("imageurl_big", null));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return sManager;
    }

    private YDUserManager() {
        this(null, null, null, null,null, null, null);
    }

    private YDUserManager(String userName, String userId,
                          String persistCookie, String sessionCookie,
                          String loginCookie, String type, String imageUrl) {
        this.userName = userName;
        this.userId = userId;
        this.persistCookie = persistCookie;
        this.sessionCookie = sessionCookie;
        this.loginCookie = loginCookie;
        this.type = type;
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPersistCookie() {
        return persistCookie;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public String getLoginCookie() {
        return loginCookie;
    }

    public String getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    // 从userName里提取昵称
    public String getNickname() {
        // The part before the first @ is returned only for type urstoken with an @ in the name,
        // e.g. name@host gives name. Otherwise the full userName comes back, possibly null.
        return "urstoken".equals(type)
                && userName != null && userName.contains("@") ? userName.split("@")[0] : userName;
    }

    // 获得cookie字符串
    public String getCookieString() {
        // Empty unless isLogin holds, and the persistent cookie is never included; e.g. session s
        // and login l give DICT_SESS=s;DICT_LOGIN=l.
        String cookie = "";
        if (isLogin()) {
            cookie = "DICT_SESS=" + getSessionCookie() + ";DICT_LOGIN=" + getLoginCookie();
        }
        return cookie;
    }

    // 获得cookie头
    public Map<String, String> getCookieHeader() {
        // The Cookie header is always present, with an empty value when logged out.
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", getCookieString());
        return header;
    }

    /**
     * Replaces every field, nulls included, and persists at once.
     */
    public void update(String userName, String userId,
                       String persistCookie, String sessionCookie,
                       String loginCookie, String type,
                       String imageUrl) {
        this.userName = userName;
        this.userId = userId;
        this.persistCookie = persistCookie;
        this.sessionCookie = sessionCookie;
        this.loginCookie = loginCookie;
        this.type = type;
        this.imageUrl = imageUrl;
        LoginPrefUtil.putString("com.youdao.account_info", this.toString());
    }

    public void clear() {
        logout();
    }

    /**
     * org.json drops keys put with null, so the saved string becomes an empty object, which the
     * next getInstance reads back as a logged-out user.
     */
    protected void logout() {
        userName = null;
        userId = null;
        persistCookie = null;
        sessionCookie = null;
        loginCookie = null;
        type = null;
        imageUrl = null;
        LoginPrefUtil.putString("com.youdao.account_info", this.toString());
    }

    /**
     * Type and image URL are not required, but the five other fields must all be non-empty, so a
     * user with a name and id but no cookies counts as logged out.
     */
    protected Boolean isLogin() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(persistCookie)
                && !TextUtils.isEmpty(sessionCookie)
                && !TextUtils.isEmpty(loginCookie);
    }

    /**
     * The keys written here are the ones the else branch of getInstance reads, so both must change
     * together.
     */
    @Override
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("username", userName);
            jsonObject.put("userid", userId);
            jsonObject.put("DICT-PC", persistCookie);
            jsonObject.put("DICT_SESS", sessionCookie);
            jsonObject.put("DICT_LOGIN", loginCookie);
            jsonObject.put("type", type);
            jsonObject.put("imageurl_big", imageUrl);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
