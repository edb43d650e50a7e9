/*
 * Reads the serverId and isShowProgressTips fields of a JS request, using the given defaults when
 * they are absent. It passes them, with the request itself, to the host callback's downloadImage;
 * no reply is sent here.
 */
package com.youdao.jssdk.handler.image;

import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

/**
 * 下载图片
 */
public class DownloadImageHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        String url = YDKMsgUtils.optString(message, "serverId", "");
        int isShowProgressTips = YDKMsgUtils.optInt(message, "isShowProgressTips", 0);

        mYdkManager.getHandlerCallback().downloadImage(message, url, isShowProgressTips);
    }
}
