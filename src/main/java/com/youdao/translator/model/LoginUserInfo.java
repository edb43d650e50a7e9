/*
 * Process-wide holder of the signed-in user's profile, rebuilt lazily from a JSON string cached
 * under user_info and kept in step with that cache by update and clear.
 */
package com.youdao.translator.model;

import android.text.TextUtils;

import com.youdao.translator.utils.PreferenceUtil;

import org.json.JSONObject;

public class LoginUserInfo {
    private LoginUserInfo() {
    }
    private String id;
    private String nickname;
    private String mobile;
    private String qq;
    private String avatar;
    private String birthday;
    private static LoginUserInfo mUserInfo;
    /**
     * Synchronized so concurrent first calls create one instance; a cached profile is parsed once
     * here, and that parse saves the same string again.
     */
    public static synchronized LoginUserInfo getInstance() {
        if (mUserInfo == null){
            mUserInfo = new LoginUserInfo();
            final String userInfo = PreferenceUtil.getString("user_info", null);
            if (!TextUtils.isEmpty(userInfo)) {
                mUserInfo.update(userInfo);
            }
        }
        return mUserInfo;
    }
    public void update(String loginResult){
        try {
            // If parsing throws, the fields keep their old values and the cache is left alone,
            // because the save runs only after a successful parse.
            final JSONObject map = new JSONObject(loginResult);
            // optString yields an empty string, not null, for a missing field.
            id = map.optString("id");
            nickname = map.optString("nickname");
            mobile = map.optString("mobile");
            qq = map.optString("qq");
            avatar = map.optString("avatar");
            birthday = map.optString("birthday");
            //登录验证返回数据存到本地
            PreferenceUtil.putString("user_info", loginResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void clear(){
        id = null;
        nickname = null;
        mobile = null;
        qq = null;
        avatar = null;
        birthday = null;
        PreferenceUtil.remove("user_info");
    }
    public String getId(){
        return id;
    }

    public String getNickname(){
        return nickname;
    }
    public String getMobile(){
        return mobile;
    }
    public String getQQ(){
        return qq;
    }
    public String getAvatar(int width, int hight){
        // Only avatars on one specific image host get size parameters. For width 100 and height 80
        // such a URL gains &w=100&h=80; any other value, null included, is returned unchanged.
        if(!TextUtils.isEmpty(avatar) && avatar.contains("ydstatic.com")){
            return avatar + "&w=" + width + "&h=" + hight;
        }
        return avatar;
    }
    public void setNickname(String name){
        nickname = name;
    }

    public String getBirthday() {
        return birthday;
    }
}
