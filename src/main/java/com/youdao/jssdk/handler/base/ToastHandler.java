/*
 * Shows a toast through the host callback using msg, position and duration from the message, then
 * replies ok or error according to the callback's boolean result.
 */
package com.youdao.jssdk.handler.base;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class ToastHandler  extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        String msg = YDKMsgUtils.optString(message, "msg", "");
        // Missing values fall back to an empty message, position "bottom" and duration 3, so a
        // bare call still reaches the callback with usable arguments.
        String position = YDKMsgUtils.optString(message, "position", "bottom");
        int duration = YDKMsgUtils.optInt(message, "duration", 3);
        if (mYdkManager.getHandlerCallback().toast(msg,position,duration)) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
