/*
 * Caches the logged-in user's profile in memory and in LoginPrefUtil preferences, and refreshes it
 * from the server in two chained requests. update checks login state first. updateProfile then
 * posts a batch request for the option fields, and once that succeeds, updateNickname fetches the
 * nickname and fills it into the new profile before the listener is told and the result is saved.
 * Both requests send the user's cookie header and retry on the database error code. The profile
 * field is the state both steps share, and clear wipes it along with the saved copy.
 */
package com.youdao.ydaccount.profile;

import android.content.Context;

import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;
import com.youdao.ydaccount.utils.JsonUtil;
import com.youdao.ydaccount.utils.LoginPrefUtil;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.ydinternet.VolleyManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YDProfileManager {
    // 接口地址
    public static final String URL_PROFILE_PREFIX = "https://dict.youdao.com/profile";
    public static final String URL_PROFILE_BATCH = URL_PROFILE_PREFIX + "/batch/get";
    public static final String URL_PROFILE_NICKNAME = URL_PROFILE_PREFIX + "/nickname/my";

    // 批量接口参数常量
    public static final String BATCH_KEY_USERID = "userid";
    public static final String BATCH_KEY_CONTENT = "content";
    public static final String NICKNAME = "nickname";
    public static final String GENDER = "option_gender";
    public static final String BIRTHYEAR = "option_birthyear";
    public static final String BIRTHMONTH = "option_birthmonth";
    public static final String BIRTHDAY = "option_birthday";
    public static final String EDUCATION = "option_education";
    public static final String SCHOOL = "option_school";
    public static final String OCCUPATION = "option_occupation";
    public static final String INTRODUCTION = "option_introduction";
    public static final String AVATAR_URL = "option_avatar";
    public static final String PROVINCE = "option_province";
    public static final String LV1_CITY = "option_lv1city";
    public static final String FOCUS = "option_focus";

    // 接口错误常量
    public static final String HTTP_KEY_ERROR = "error";
    public static final String HTTP_KEY_VALUE = "values";
    public static final int HTTP_DATABASE_ERROR = 101;
    public static final int HTTP_SUCCESS = 0;
    /**
     * A step retries while its attempt counter is at most this value; starting from 1, that allows
     * three requests per step.
     */
    public static final int HTTP_RETRY_TIMES = 2;

    // 编码与显示文字的映射
    public static final Map<String, String> GENDER_MAP = new HashMap<String, String>() {{
        put("1", "男");
        put("2", "女");
    }};

    public static final Map<String, String> EDUCATION_MAP = new HashMap<String, String>() {{
        put("1", "小学");
        put("2", "初中");
        put("3", "高中");
        put("4", "专科");
        put("5", "本科");
        put("6", "硕士");
        put("7", "博士");
        put("8", "博士后");
    }};

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built manager.
     */
    private volatile static YDProfileManager manager;
    private Context context;
    private BaseProfile profile;

    private YDProfileManager(Context context) {
        this.context = context.getApplicationContext();
        LoginPrefUtil.init(this.context);
        String profileJson = LoginPrefUtil.getString("com.youdao.account_profile", null);
        // If this yields null, getProfile later supplies an empty BaseProfile that is not saved.
        profile = JsonUtil.getObj(profileJson, BaseProfile.class);
    }

    public static YDProfileManager getInstance(Context context) {
        if (manager == null) {
            synchronized (YDProfileManager.class) {
                if (manager == null) {
                    manager = new YDProfileManager(context);
                }
            }
        }
        return manager;
    }

    /**
     * Never returns null. A created empty profile stays in memory only until a successful refresh
     * saves over it.
     */
    public BaseProfile getProfile() {
        if (profile == null) {
            profile = new BaseProfile();
        }
        return profile;
    }

    public void clear() {
        profile = null;
        LoginPrefUtil.remove("com.youdao.account_profile");
    }

    private void saveProfile() {
        if (profile != null) {
            LoginPrefUtil.putString("com.youdao.account_profile", JsonUtil.getString(profile, BaseProfile.class));
        }
    }

    public void update(final YDLoginManager.NetworkListener<BaseProfile> listener) {
        // 未登录
        if (!YDLoginManager.getInstance(context).isLogin()) {
            listener.onError(new LoginException(LoginException.ERROR_CODE.PROFILE_ERROR));
            return;
        }

        // Attempt counters start at 1 here and again for the nickname step, so each step gets its
        // own retries.
        updateProfile(1, listener);
    }

    private void updateProfile(final int times, final YDLoginManager.NetworkListener<BaseProfile> listener) {
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                return URL_PROFILE_BATCH;
            }

            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            public Map<String, String> getParams() {
                // The content parameter is a JSON array string of the twelve option keys; the
                // nickname comes from the separate request.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(GENDER);
                jsonArray.put(BIRTHYEAR);
                jsonArray.put(BIRTHMONTH);
                jsonArray.put(BIRTHDAY);
                jsonArray.put(EDUCATION);
                jsonArray.put(SCHOOL);
                jsonArray.put(OCCUPATION);
                jsonArray.put(INTRODUCTION);
                jsonArray.put(AVATAR_URL);
                jsonArray.put(PROVINCE);
                jsonArray.put(LV1_CITY);
                jsonArray.put(FOCUS);

                Map<String, String> params = new HashMap<>();
                params.put(BATCH_KEY_USERID, YDUserManager.getInstance(context).getUserId());
                params.put(BATCH_KEY_CONTENT, jsonArray.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Sends the stored session cookies; update checked login just before, so the value
                // is normally non-empty.
                return YDUserManager.getInstance(context).getCookieHeader();
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without an error field counts as the database error and is
                    // retried like one.
                    int errorCode = jsonObject.optInt(HTTP_KEY_ERROR, HTTP_DATABASE_ERROR);
                    if (errorCode == HTTP_SUCCESS) {
                        // The in-memory profile is replaced here but not saved. If the nickname
                        // step then fails, memory holds the new values while preferences keep the
                        // previous copy.
                        profile = JsonUtil.getObj(jsonObject.optString(HTTP_KEY_VALUE), BaseProfile.class);
                        updateNickname(1, listener);
                        return;
                    } else if (errorCode == HTTP_DATABASE_ERROR){
                        // e.g. times 1 and 2 retry and times 3 falls through to onError, so there
                        // are three requests at most. Other codes and unparsable bodies also fall
                        // through to onError.
                        if (times <= HTTP_RETRY_TIMES) {
                            updateProfile(times + 1, listener);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onError(new LoginException(LoginException.ERROR_CODE.PROFILE_ERROR));
            }

            @Override
            public void onError(VolleyError error) {
                // Transport failures are not retried.
                listener.onError(new LoginException(LoginException.ERROR_CODE.PROFILE_ERROR));
            }
        });
    }

    private void updateNickname(final int times, final YDLoginManager.NetworkListener<BaseProfile> listener) {
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                return URL_PROFILE_NICKNAME;
            }

            @Override
            public Map<String, String> getHeaders() {
                return YDUserManager.getInstance(context).getCookieHeader();
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt(HTTP_KEY_ERROR, HTTP_DATABASE_ERROR);
                    if (errorCode == HTTP_SUCCESS) {
                        if (profile != null) {
                            // optString gives an empty string when the nickname key is missing.
                            profile.setNickname(jsonObject.optString(NICKNAME));
                            // The listener runs before saveProfile, so the new profile is
                            // persisted only after the listener returns.
                            listener.onSuccess(profile);
                            saveProfile();
                        }
                        return;
                    } else if (errorCode == HTTP_DATABASE_ERROR){
                        // Same retry rule as the batch step, counted separately.
                        if (times <= HTTP_RETRY_TIMES) {
                            updateNickname(times + 1, listener);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onError(new LoginException(LoginException.ERROR_CODE.PROFILE_ERROR));
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError(new LoginException(LoginException.ERROR_CODE.PROFILE_ERROR));
            }
        });
    }
}
