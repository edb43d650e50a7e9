/*
 * Singleton that sends shares to QQ through the Tencent SDK. The two helper methods fill a Bundle
 * with the SDK's keys and pass it to shareToQQ. shareToQQ attaches a listener that toasts success
 * or failure on the bound activity. getInstance must run before any share, because it binds the
 * activity and creates the Tencent object.
 */
package com.youdao.sharesdk.platform.qq;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.YDAccountShareConfig;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydaccountshare.R;

/**
 * QQ share through Tencent, toasting the result like QZoneClient.
 */
public class QQClient {
    private static QQClient client;
    private Activity mContext;
    private Tencent tencent;

    /**
     * Rebinds only when a different activity is passed. The Tencent object is then created again
     * with the configured QQ app id for that activity, so repeated calls from the same activity
     * reuse both.
     */
    public static synchronized QQClient getInstance(Activity context) {
        if (client == null) {
            client = new QQClient();
        }
        if (client.mContext != context) {
            client.mContext = context;
            client.tencent = Tencent.createInstance(YDAccountShareConfig.getInstance().getQqAppId(), context);
        }
        return client;
    }

    /**
     * A local image (req_type 5).
     */
    public void shareToQQByImage(String imagePath, String appName) {
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);
        params.putString("appName", appName);
        shareToQQ(params);
    }

    /**
     * A page with its title, summary and image (req_type 1).
     */
    public void shareToQQByDefault(String title, String summary, String targetUrl, String imageUrl, String appName) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", appName);
        shareToQQ(params);
    }

    /**
     * Any Bundle the Tencent share API accepts can be passed here directly. The listener reads
     * mContext when the callback arrives, so the toast goes to whichever activity getInstance
     * bound last.
     */
    public void shareToQQ(Bundle params) {
        tencent.shareToQQ(mContext, params, new IUiListener() {
            @Override
            public void onComplete(Object response) {
                Toaster.toast(mContext, R.string.share_success);
            }

            @Override
            public void onError(UiError e) {
                Toaster.toast(mContext, R.string.share_fail);
            }

            // A cancelled share shows no toast.
            @Override
            public void onCancel() {
            }
        });
    }
}
