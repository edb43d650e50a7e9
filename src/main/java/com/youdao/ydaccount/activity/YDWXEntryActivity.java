/*
 * Receives WeChat SDK callbacks and turns them into a toast and a finish. onCreate builds the SDK
 * API with the configured app id and passes it the launching intent, which leads the SDK to call
 * onResp. onResp tells share results from login-authorization results by the response type and
 * picks a message from errCode. Only a successful authorization is kept, in the static mResp,
 * where other code can read it after this activity has finished.
 */
package com.youdao.ydaccount.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youdao.YDAccountShareConfig;
import com.youdao.ydaccountshare.wxapi.BaseWXEntryActivity;

public class YDWXEntryActivity extends BaseWXEntryActivity {

    /**
     * Written only on a successful authorization; a later cancel or failure does not clear it, so
     * an earlier value can remain.
     */
    public static SendAuth.Resp mResp;
    private IWXAPI iwxapi;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), YDAccountShareConfig.getInstance().getWxAppId(), false);
        // Passing this as the handler means the SDK reports results through onReq and onResp
        // below.
        iwxapi.handleIntent(getIntent(), this);

    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String result;

        // Any response that is not an authorization response is treated as a share result.
        if (!(resp instanceof SendAuth.Resp)) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "微信分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "微信分享取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "微信分享失败";
                    break;
                // Any other error code shows the neutral label without a result word.
                default:
                    result = "微信分享";
                    break;
            }
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            finish();
        } else {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "微信登录授权成功";
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    // The cast cannot fail, because this branch runs only when resp is a
                    // SendAuth.Resp.
                    mResp = (SendAuth.Resp) resp;
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "微信登录授权取消";
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "微信登录授权失败";
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    result = "微信登录授权";
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    /**
     * 取消dialog显示
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dismissDialog checks for null, so this does nothing when no dialog exists.
        dismissDialog();
    }

}
