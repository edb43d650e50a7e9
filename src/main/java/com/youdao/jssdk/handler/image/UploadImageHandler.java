/*
 * Reads the localId and isShowProgressTips fields of a JS request, using the given defaults when
 * they are absent. It passes them, with the request, to the host callback's uploadImage; no reply
 * is sent here.
 */
package com.youdao.jssdk.handler.image;

import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

/**
 * 上传图片
 */
public class UploadImageHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        String url = YDKMsgUtils.optString(message, "localId", "");
        int isShowProgressTips = YDKMsgUtils.optInt(message, "isShowProgressTips", 0);
        mYdkManager.getHandlerCallback().uploadImage(message, url, isShowProgressTips);
    }

}
