/*
 * Answers getClientInfo with the host's ProductInfo turned into a JSON object through the
 * manager's Gson. When the callback returns null, the page gets the error object instead.
 */
package com.youdao.jssdk.handler.base;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.ProductInfo;

public class ProductInfoHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        ProductInfo info = mYdkManager.getHandlerCallback().getProductInfo();
        if (info != null) {
            mYdkManager.response(message, mYdkManager.gson().toJsonTree(info).getAsJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
