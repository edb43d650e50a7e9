/*
 * Holds the signed-in user's profile as one lazily created shared instance, mirrored in
 * preferences under the "user_info" key. getInstance creates it on first use and fills it from the
 * stored JSON. update parses a JSON string into the fields and then saves that raw string. clear
 * nulls every field and deletes the stored entry, so the next launch starts logged out.
 */
package com.youdao.translator.data.login;

import android.text.TextUtils;

import com.youdao.translator.common.utils.PreferenceUtils;

import org.json.JSONObject;

public class LoginUserInfo {
    private String id, nickname, mobile, avatar, birthday;
    private String qq;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private static LoginUserInfo mUserInfo;

    /**
     * Synchronized so two threads cannot both see null and build separate instances. The stored
     * JSON is read only when the instance is first created.
     */
    public static synchronized LoginUserInfo getInstance() {
        if (mUserInfo == null) {
            mUserInfo = new LoginUserInfo();
            String strJson = PreferenceUtils.getString("user_info", null);
            if (!TextUtils.isEmpty(strJson)) {
                mUserInfo.update(strJson);
            }
        }
        return mUserInfo;
    }

    private LoginUserInfo() {

    }

    /**
     * optString gives "" for a missing key, so fields become empty rather than null. The string is
     * saved only after every field is set. If parsing fails, the stack trace is printed, the
     * earlier values stay, and nothing is saved.
     */
    public void update(String userJson) {
        try {
            JSONObject json = new JSONObject(userJson);
            this.id = json.optString("id");
            this.nickname = json.optString("nickname");
            this.mobile = json.optString("mobile");
            this.qq = json.optString("qq");
            this.avatar = json.optString("avatar");
            this.birthday = json.optString("birthday");
            PreferenceUtils.putString("user_info", userJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        this.id = null;
        this.nickname = null;
        this.mobile = null;
        this.qq = null;
        this.avatar = null;
        this.birthday = null;
        PreferenceUtils.remove("user_info");
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public String getQQ() {
        return qq;
    }

    public String getAvatar(int w, int h) {
        if (TextUtils.isEmpty(avatar) || !avatar.contains("ydstatic.com")) {
            return avatar;
        }

        String size = "&w=" + w + "&h=" + h;

        return avatar + size;
    }

    public String getBirthday() {
        return this.birthday;
    }
}
