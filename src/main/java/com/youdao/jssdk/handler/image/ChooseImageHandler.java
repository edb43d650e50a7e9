package com.youdao.jssdk.handler.image;

import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

/**
 * The callback answers when its screen returns.
 */
public class ChooseImageHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        // The message goes along so the callback can answer it later.
        mYdkManager.getHandlerCallback().chooseImage(message);
    }
}
