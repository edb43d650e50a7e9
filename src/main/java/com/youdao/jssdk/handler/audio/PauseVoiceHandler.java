/*
 * Answers the JS pauseVoice call by passing localId, or an empty string when it is absent, to the
 * host callback and replying ok or error according to the boolean it returns.
 */
package com.youdao.jssdk.handler.audio;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class PauseVoiceHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        String localId = YDKMsgUtils.optString(message, "localId", "");
        if (mYdkManager.getHandlerCallback().pauseVoice(message, localId)) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
