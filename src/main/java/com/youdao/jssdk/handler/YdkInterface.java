/*
 * Maps each JS SDK method name to the handler class that serves it, and is used as the lookup
 * table when a page configures which APIs it wants. Every constant's name equals its method
 * string, so ConfigHandler can find a constant with valueOf(method) and create a handler from
 * getHandler() by reflection. Handler classes listed here therefore need a no-arg constructor that
 * newInstance can call. Several names differ from their handler class; getClientInfo is served by
 * ProductInfoHandler and isLogin by CheckLoginHandler.
 */
package com.youdao.jssdk.handler;

import com.youdao.jssdk.handler.audio.PauseVoiceHandler;
import com.youdao.jssdk.handler.audio.PlayVoiceHandler;
import com.youdao.jssdk.handler.audio.StopVoiceHandler;
import com.youdao.jssdk.handler.base.CheckJsApiHandler;
import com.youdao.jssdk.handler.base.OrientationStatusHandler;
import com.youdao.jssdk.handler.base.ProductInfoHandler;
import com.youdao.jssdk.handler.base.RLogHandler;
import com.youdao.jssdk.handler.base.ShareHandler;
import com.youdao.jssdk.handler.base.ToastHandler;
import com.youdao.jssdk.handler.image.ChooseImageHandler;
import com.youdao.jssdk.handler.image.DownloadImageHandler;
import com.youdao.jssdk.handler.image.PreviewImageHandler;
import com.youdao.jssdk.handler.image.UploadImageHandler;
import com.youdao.jssdk.handler.network.AjaxHandler;
import com.youdao.jssdk.handler.network.NetworkTypeHandler;
import com.youdao.jssdk.handler.record.StartRecordHandler;
import com.youdao.jssdk.handler.record.StopRecordHandler;
import com.youdao.jssdk.handler.user.CheckLoginHandler;
import com.youdao.jssdk.handler.user.LoginHandler;
import com.youdao.jssdk.handler.user.UserInfoHandler;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

/**
 * 和jssdk的接口对应
 */
public enum YdkInterface {
    //基础
    getClientInfo("getClientInfo", ProductInfoHandler.class),
    getNetworkType("getNetworkType", NetworkTypeHandler.class),
    getOrientationStatus("getOrientationStatus", OrientationStatusHandler.class),
    checkJsApi("checkJsApi", CheckJsApiHandler.class),
    share("share", ShareHandler.class),
    //录音
    startRecord("startRecord", StartRecordHandler.class),
    stopRecord("stopRecord", StopRecordHandler.class),
    playVoice("playVoice", PlayVoiceHandler.class),
    pauseVoice("pauseVoice", PauseVoiceHandler.class),
    stopVoice("stopVoice", StopVoiceHandler.class),
    //图片
    chooseImage("chooseImage", ChooseImageHandler.class),
    previewImage("previewImage", PreviewImageHandler.class),
    uploadImage("uploadImage", UploadImageHandler.class),
    downloadImage("downloadImage", DownloadImageHandler.class),
    //网络
    ajax("ajax", AjaxHandler.class),
    //用户
    isLogin("isLogin", CheckLoginHandler.class),
    login("login", LoginHandler.class),
    getUserInfo("getUserInfo", UserInfoHandler.class),
    rlog("rlog", RLogHandler.class),
    toast("toast", ToastHandler.class);

    /**
     * The name the JS side calls; set only by the constructor from the literals above and never
     * null afterwards.
     */
    private String method = null;
    /**
     * Class to instantiate for this method; it is handed out as a class, not an instance, so each
     * lookup can create a fresh handler.
     */
    private Class<? extends BaseJsHandler> handlerClass = null;

    YdkInterface(String method, Class<? extends BaseJsHandler> clazz) {
        this.method = method;
        this.handlerClass = clazz;
    }

    public String getMethod() {
        return method;
    }

    public Class<? extends BaseJsHandler> getHandler() {
        return handlerClass;
    }

    /**
     * Returns the class only when the given name equals this constant's method, otherwise null;
     * for example getClientInfo.getHandler("getClientInfo") gives ProductInfoHandler.class, and a
     * null argument gives null because String.equals(null) is false.
     */
    public Class<? extends BaseJsHandler> getHandler(String method) {
        if (this.method.equals(method)) {
            return handlerClass;
        }
        return null;
    }
}
