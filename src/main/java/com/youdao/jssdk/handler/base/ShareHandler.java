/*
 * Converts the whole message data into a ShareInfo and hands it, with the message, to the host
 * callback. No response is sent here; the callback receives the message instead.
 */
package com.youdao.jssdk.handler.base;

import com.google.gson.reflect.TypeToken;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.ShareInfo;

public class ShareHandler extends BaseJsHandler {
    @Override
    public void handle(Message message) {
        ShareInfo shareInfo = mYdkManager.gson().fromJson(message.data, new TypeToken<ShareInfo>() {}.getType());
        mYdkManager.getHandlerCallback().share(message, shareInfo);
    }
}
