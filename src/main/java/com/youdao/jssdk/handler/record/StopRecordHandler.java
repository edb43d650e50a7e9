/*
 * Stops the voice recording for a page call through the host app's callback and answers at once.
 */
package com.youdao.jssdk.handler.record;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

/**
 * The recording's file reaches the page by the onVoiceRecordEnd event.
 */
public class StopRecordHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        // The answer only reports whether stopping succeeded; a false result sends the error
        // object.
        if (mYdkManager.getHandlerCallback().stopRecord()) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
