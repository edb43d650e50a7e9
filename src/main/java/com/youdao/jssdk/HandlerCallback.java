package com.youdao.jssdk;

import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.model.AjaxInfo;
import com.youdao.jssdk.model.ImageInfo;
import com.youdao.jssdk.model.ProductInfo;
import com.youdao.jssdk.model.ShareInfo;
import com.youdao.jssdk.model.UserInfo;

/**
 * The app's side of the JS APIs. Methods that take the message answer it themselves, when their
 * work is done; the others are answered by their handler from the result.
 */
public interface HandlerCallback {
    ProductInfo getProductInfo();

    /**
     * Recording results answer start and stop only; the end of a recording is sent to the page by
     * YDKManager.onVoiceRecordEnd.
     */
    boolean startRecord();

    boolean stopRecord();

    boolean playVoice(Message message, String voiceId, float currentTime);

    boolean pauseVoice(Message message, String voiceId);

    boolean stopVoice(Message message, String voiceId);

    /**
     * Must answer the message itself, both when an image is chosen and when the choice is dropped.
     */
    void chooseImage(Message message);

    boolean previewImage(ImageInfo imageInfo);

    void uploadImage(Message message, String localId, int isShowProgressTips);

    void downloadImage(Message message, String serverId, int isShowProgressTips);

    void share(Message message, ShareInfo shareInfo);

    UserInfo getUserInfo();

    void login(Message message);

    void handleAjaxRequest(Message message, AjaxInfo data);

    boolean toast(String content, String position, int duration);

    boolean rLog(String log);
}
