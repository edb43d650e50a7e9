/*
 * Deserialises the request's data into an AjaxInfo through the manager's Gson and hands it, with
 * the original message, to the host callback's handleAjaxRequest. Any reply is left to that
 * callback, which receives the message to respond to.
 */
package com.youdao.jssdk.handler.network;

import com.google.gson.reflect.TypeToken;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.AjaxInfo;

import java.lang.reflect.Type;

/**
 * Ajax网络连接
 */
public class AjaxHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        Type type = new TypeToken<AjaxInfo>() {
        }.getType();
        AjaxInfo ajaxInfo = mYdkManager.gson().fromJson(message.data, type);
        mYdkManager.getHandlerCallback().handleAjaxRequest(message, ajaxInfo);
    }
}
