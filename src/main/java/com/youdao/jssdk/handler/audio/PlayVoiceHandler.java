/*
 * Answers the JS playVoice call by handing the message, the localId and currentTime to the host
 * callback, then replying ok or error according to the callback's boolean result.
 */
package com.youdao.jssdk.handler.audio;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class PlayVoiceHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        // currentTime falls back to 0 when the message does not carry it.
        float currentTime = YDKMsgUtils.optFloat(message, "currentTime", 0);
        // The localId value is passed as the url argument of playVoice.
        String url = YDKMsgUtils.optString(message, "localId", "");
        if (mYdkManager.getHandlerCallback().playVoice(message, url, currentTime)) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
