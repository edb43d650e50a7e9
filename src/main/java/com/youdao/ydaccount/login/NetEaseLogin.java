/*
 * Performs password login in two server round trips. login reads the user name and password from
 * the Params held by YDLoginManager and stops with PASSWORD_ERROR, without any request, when
 * either is empty. getPCAndPCI then fetches a pc/pci pair, and getLoginInfo uses pc as key
 * material and pci in the login URL. Success stores the user through YDUserManager and reports
 * through deliverSuccess; every failure goes to deliverError. The fields are set by login and read
 * by the asynchronous callbacks, so login must run first on an instance.
 */
package com.youdao.ydaccount.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.youdao.ydaccount.constant.LoginConsts;
import com.youdao.ydaccount.internet.CommonInfo;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.internet.LoginVolley;
import com.youdao.ydaccount.utils.EncryptUtil;
import com.youdao.ydaccount.utils.StringUtil;
import com.youdao.ydinternet.YDNetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetEaseLogin extends BaseLogin {
    private Context context;
    private String userName;
    private String userPwd;

    @Override
    public void login(Activity activity) {
        // Keeps the application context rather than the activity; this is what every later
        // callback passes to YDLoginManager and YDUserManager.
        context = activity.getApplicationContext();
        Params params = YDLoginManager.getInstance(context).getParams();
        userName = params.getUserName();
        userPwd = params.getPwd();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            YDLoginManager.getInstance(context).deliverError(new LoginException(LoginException.ERROR_CODE.PASSWORD_ERROR));
            return;
        }

        getPCAndPCI();
    }

    private void getPCAndPCI() {
        // Asks with loginType "urstoken" and al "rsa". getString throws when pc or pci is absent;
        // that exception is caught and, like an empty value, ends in UNKNOWN.
        LoginLoader.getPCAndPCI("urstoken", "rsa", new YDLoginManager.NetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String pc = response.getString("pc");
                    String pci = response.getString("pci");
                    if (!TextUtils.isEmpty(pc) && !TextUtils.isEmpty(pci)) {
                        getLoginInfo(pc, pci);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                YDLoginManager.getInstance(context).deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onError(LoginException error) {
                YDLoginManager.getInstance(context).deliverError(error);
            }
        });
    }

    /**
     * The payload is "username=<name>&password=<convertToMD5Format of the password>" in UTF-8. It
     * is passed to EncryptUtil.rsa with the bytes hexDecode gives for pc. The result is
     * hex-encoded and sent as the lo header to URS_HTTP_LOGIN_URL formatted with pci.
     */
    private void getLoginInfo(String pc, String pci) {
        try {
            String url = String.format(LoginConsts.URS_HTTP_LOGIN_URL, pci) + CommonInfo.getInstance();
            byte[] rsaResult = EncryptUtil.rsa(String.format("username=%s&password=%s", userName, StringUtil.convertToMD5Format(userPwd)).getBytes("UTF-8"), EncryptUtil.hexDecode(pc.getBytes("UTF-8")));
            String lo = new String(EncryptUtil.hexEncode(rsaResult), "UTF-8");
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("lo", lo);
            LoginVolley.doNetworkResponseRequest(url, headers, new YDLoginManager.NetworkListener<YDNetworkResponse>() {
                @Override
                public void onSuccess(YDNetworkResponse response) {
                    try {
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Shadows the field: the name stored is the one the server returns, not
                        // the one from Params.
                        String userName = jsonObject.optString("username");
                        String userId = jsonObject.optString("userid");
                        String persistCookie = jsonObject.optString("DICT-PC");
                        String sessionCookie = LoginLoader.parseSetCookie(response.allHeaders, "DICT_SESS");
                        String loginCookie = LoginLoader.parseSetCookie(response.allHeaders, "DICT_LOGIN");
                        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(persistCookie)
                                && !TextUtils.isEmpty(sessionCookie) && !TextUtils.isEmpty(loginCookie)) {
                            // Stored with login type "urstoken" and a null image URL, since
                            // imageurl_big is not read from this response.
                            YDUserManager.getInstance(context).update(userName, userId, persistCookie, sessionCookie, loginCookie, "urstoken", null);
                            YDLoginManager.getInstance(context).deliverSuccess(jsonString);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    YDLoginManager.getInstance(context).deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
                }

                @Override
                public void onError(LoginException error) {
                    YDLoginManager.getInstance(context).deliverError(error);
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request, such as an encoding or encryption
            // exception, and reports them as UNKNOWN.
            e.printStackTrace();
            YDLoginManager.getInstance(context).deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
        }
    }
}
