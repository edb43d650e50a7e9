/*
 * Starts an IWXAPI authorization request for login. If IWXAPI reports that its app is not
 * installed, it only shows a toast. Otherwise it registers the configured app id and sends a
 * SendAuth request carrying the configured scope and the fixed STATE.
 */
package com.youdao.ydaccount.login;

import android.app.Activity;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.youdao.YDAccountShareConfig;
import com.youdao.sharesdk.platform.weixin.WeiXinClient;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydaccountshare.R;

public class WeiXinLogin extends BaseLogin {
    public static final String STATE = "youdao_wechat_login";

    @Override
    public void login(Activity activity) {
        IWXAPI weixinAPI = WeiXinClient.getInstance(activity.getApplicationContext()).getWXAPI();
        if (!weixinAPI.isWXAppInstalled()) {
            Toaster.toast(activity, R.string.wx_not_installed);
            return;
        }
        // Registration runs on every login call, right before the request is sent.
        weixinAPI.registerApp(YDAccountShareConfig.getInstance().getWxAppId());
        SendAuth.Req req = new SendAuth.Req();
        req.scope = YDAccountShareConfig.getInstance().getWxAppScope();
        req.state = STATE;
        weixinAPI.sendReq(req);
    }
}
