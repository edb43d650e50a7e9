/*
 * Receives WeChat SDK callbacks and either completes a WeChat login or reports the result of any
 * other WeChat response with a toast. For an auth response, a successful code is exchanged over
 * HTTPS for an access token and openid, which are then passed to LoginLoader to fetch the
 * account's login info. The result or any error is handed to YDLoginManager. Every path ends by
 * finishing the activity, so it stays open only while a callback or request is pending.
 */
package com.youdao.ydaccountshare.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.youdao.YDAccountShareConfig;
import com.youdao.sharesdk.platform.weixin.WeiXinClient;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.internet.LoginVolley;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.utils.StringUtil;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydaccountshare.R;

import org.json.JSONObject;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Filled by String.format with the app id, app secret and authorization code, in that order.
     */
    private static final String URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?"
            + "appid=%s&secret=%s&code=%s&grant_type=authorization_code";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous network listeners can use this activity as a Context.
        mContext = this;
        // Hands the launching intent to WeiXinClient with this activity as the event handler that
        // receives onReq or onResp.
        WeiXinClient.getInstance(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so getIntent returns the new intent rather than the one that
        // created the activity.
        setIntent(intent);
        WeiXinClient.getInstance(this).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only SendAuth.Resp is treated as a login attempt; any other response type gets a toast.
        if (baseResp instanceof SendAuth.Resp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // An OK status with an empty code is reported as an unknown error instead of
                    // being exchanged.
                    if (!TextUtils.isEmpty(((SendAuth.Resp) baseResp).code)) {
                        getAccessToken(((SendAuth.Resp) baseResp).code);
                    } else {
                        deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    deliverError(new LoginException(LoginException.ERROR_CODE.WX_USER_CANCEL));
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    deliverError(new LoginException(LoginException.ERROR_CODE.WX_AUTH_DENIED));
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                // ERR_UNSUPPORT and any unlisted code share the unknown error.
                default:
                    deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
                    break;
            }
        } else {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    toast(R.string.errcode_success);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    toast(R.string.errcode_cancel);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    toast(R.string.errcode_deny);
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                default:
                    toast(R.string.errcode_unknown);
                    break;
            }
        }
    }

    private void getAccessToken(String code) {
        // YDLoginManager is told the SSO step is complete before the token request is sent, so
        // this happens even when the exchange later fails.
        YDLoginManager.getInstance(mContext).deliverSSOComplete();
        String url = String.format(URL_ACCESS_TOKEN,
                YDAccountShareConfig.getInstance().getWxAppId(), YDAccountShareConfig.getInstance().getWxAppSecret(), code);
        LoginVolley.doStringRequest(url, null, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The token endpoint signals failure with an errcode field, so its absence is
                    // taken as success. Both malformed JSON and an errcode reply end in
                    // WX_AUTH_FAILED below.
                    if (!jsonObject.has("errcode")) {
                        String accessToken = jsonObject.optString("access_token");
                        // The openid is URL-encoded before use, while the access token is passed
                        // on as returned.
                        String openId = StringUtil.URLEncodeUTF8(jsonObject.optString("openid"));
                        getSSOLoginInfo(accessToken, openId);
                        // Returning here skips the failure delivery after the try block.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deliverError(new LoginException(LoginException.ERROR_CODE.WX_AUTH_FAILED));
            }

            @Override
            public void onError(LoginException e) {
                deliverError(e);
            }
        });
    }

    private void getSSOLoginInfo(String accessToken, String openId) {
        LoginLoader.getSSOLoginInfo(mContext, YDAccountShareConfig.getInstance().getWxAcc(), accessToken, openId, new YDLoginManager.NetworkListener<String>() {

            @Override
            public void onSuccess(String result) {
                // The raw response string is delivered unparsed, and the activity finishes only
                // after delivery.
                YDLoginManager.getInstance(mContext).deliverSuccess(result);
                finish();
            }

            @Override
            public void onError(LoginException e) {
                deliverError(e);
            }
        });
    }

    /**
     * Each failure path goes through here, so the manager is told before the activity closes.
     */
    private void deliverError(LoginException e) {
        YDLoginManager.getInstance(mContext).deliverError(e);
        finish();
    }

    private void toast(int message) {
        // A toast also closes the activity, since nothing further follows a non-login response.
        Toaster.toast(mContext, message);
        finish();
    }
}
