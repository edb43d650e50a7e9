package com.youdao.jssdk;

import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.youdao.jssdk.common.consts.YDKConsts;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKUtils;
import com.youdao.jssdk.handler.base.ConfigHandler;
import com.youdao.jssdk.jsbridge.JsBridge;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.jsbridge.handler.ResponseCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts the JS bridge of one WebView. The page first calls "config" with the APIs it uses, which
 * registers their handlers; the handlers do their work through the HandlerCallback. APIs that
 * YdkInterface does not know are looked up on jsNative (JsBridgeInterface methods).
 */
public class YDKManager {
    private final Context mContext;
    private final JsBridge mJsBridge;
    private final Gson mGson = new Gson();
    /**
     * Names the page listed in config; a method is usable only once it is here and also has a
     * handler.
     */
    private final Set<String> mConfigMethods = new HashSet<String>();
    /**
     * Null until setHandlerCallback is called, and handlers reading it before then get null.
     */
    private HandlerCallback mHandlerCallback;

    public YDKManager(Context context, Object jsNative, WebView webView) {
        mContext = context;
        mJsBridge = new JsBridge(webView);
        // config is the only handler present from the start, since the page calls it first; other
        // handlers are added as config names them.
        addHandler("config", new ConfigHandler(this, jsNative));
    }

    public Context getContext() {
        return mContext;
    }

    public Gson gson() {
        return mGson;
    }

    public HandlerCallback getHandlerCallback() {
        return mHandlerCallback;
    }

    public void setHandlerCallback(HandlerCallback handlerCallback) {
        mHandlerCallback = handlerCallback;
    }

    public void addHandler(String name, BaseJsHandler handler) {
        mJsBridge.addHandler(name, handler);
    }

    /**
     * Remembers a method that the page named in config.
     */
    public void addConfigMethod(String method) {
        mConfigMethods.add(method);
    }

    /**
     * Whether the page configured the method and a handler serves it.
     */
    public boolean contains(String method) {
        // Both are required: a name the page listed without a handler, or a handler the page
        // didn't list, gives false.
        return mConfigMethods.contains(method) && mJsBridge.contains(method);
    }

    public void response(Message message, JsonObject data) {
        mJsBridge.response(message, data);
    }

    public void callHandler(String handlerName, JsonObject data, ResponseCallback callback) {
        mJsBridge.callHandler(handlerName, data, callback);
    }

    /**
     * Tells the page that a recording ended, with the local id of its file.
     */
    public void onVoiceRecordEnd(String path) {
        JsonObject data = JsonUtils.makeOkJsonObject();
        data.addProperty("localId", YDKUtils.getLocalIdByPath(path));
        // Null callback: no answer from the page is awaited.
        callHandler(YDKConsts.ON_VOICE_RECORD_END, data, null);
    }
}
