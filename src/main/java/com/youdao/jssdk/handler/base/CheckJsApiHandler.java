/*
 * Reports, for each name in jsApiList, whether the manager has it registered, by adding one
 * boolean property per name to the ok object.
 */
package com.youdao.jssdk.handler.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKMsgUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;

public class CheckJsApiHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        JsonArray jsApiList = YDKMsgUtils.optJsonArray(message, "jsApiList", new JsonArray());
        JsonObject rep = JsonUtils.makeOkJsonObject();
        // Walks the list from the end; order does not affect the result, and a duplicate name
        // simply writes the same value again, so ["share","foo","share"] yields share and foo
        // properties only.
        for (int i = jsApiList.size() - 1; i >= 0; i--) {
            String method = jsApiList.get(i).getAsString();
            // For example share is true once it is registered, while an unregistered foo is false.
            if (mYdkManager.contains(method)) {
                rep.addProperty(method, true);
            } else {
                rep.addProperty(method, false);
            }
        }
        mYdkManager.response(message, rep);
    }
}
