/*
 * Wraps the WeChat SDK's IWXAPI as a singleton tied to the application context. The constructor
 * creates the API and registers it with the configured WeChat app id. Each share method builds a
 * WXMediaMessage around a text, image or webpage object. send wraps that message in a request with
 * a per-send transaction and the chat or timeline scene. handleIntent passes incoming intents back
 * to the same API, so a handler can receive WeChat's replies.
 */
package com.youdao.sharesdk.platform.weixin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youdao.YDAccountShareConfig;

import java.io.ByteArrayOutputStream;

/**
 * WeChat client: sign-in requests and shares to a chat or the timeline. WeChat answers through
 * the app's wxapi.WXEntryActivity.
 */
public class WeiXinClient {
    private static WeiXinClient instance;
    private final Context context;
    private final IWXAPI api;

    /**
     * Registration happens once per instance, before any sendReq on it.
     */
    private WeiXinClient(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, YDAccountShareConfig.getInstance().getWxAppId(), false);
        api.registerApp(YDAccountShareConfig.getInstance().getWxAppId());
    }

    public static synchronized WeiXinClient getInstance(Context context) {
        // The instance is compared against the application context, so every activity of the app
        // reuses it. A new one is built only on first use or when the application context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeiXinClient(context.getApplicationContext());
        }
        return instance;
    }

    public IWXAPI getWXAPI() {
        return api;
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }

    public void shareText(String text, boolean timeline) {
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
        message.description = text;
        send(message, timeline, "text");
    }

    public void shareImageByBitmap(boolean timeline, Bitmap bitmap) {
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        send(message, timeline, "img");
    }

    public void shareWebPage(String title, String description, boolean timeline, String url, Bitmap thumb) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        message.title = title;
        message.description = description;
        if (thumb != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes the thumbnail as JPEG at quality 90 into thumbData. With a null thumb the
            // field stays unset and the page is sent without a preview image.
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            message.thumbData = out.toByteArray();
        }
        send(message, timeline, "webpage");
    }

    private void send(WXMediaMessage message, boolean timeline, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type prefix plus the current time in milliseconds. For example,
        // "img" sent at 1000 gives "img1000", which tells the kind of share apart in a reply.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        // true selects the timeline scene and false a single chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
