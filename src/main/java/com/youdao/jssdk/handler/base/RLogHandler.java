/*
 * Passes the message data, serialized back to a JSON string, to the host's rLog callback and
 * replies ok or error according to its result.
 */
package com.youdao.jssdk.handler.base;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class RLogHandler  extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        // With no data the callback receives "{}" rather than the text Gson would produce for
        // null.
        String jsonLog = "{}";
        if(null != message.data){
            jsonLog =  mYdkManager.gson().toJson(message.data);
        }
        if (mYdkManager.getHandlerCallback().rLog(jsonLog)) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
