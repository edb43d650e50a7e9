/*
 * Fetches the current user from the host callback and responds with it as a Gson JSON object. When
 * the callback returns null it sends the JsonUtils error object, with the same logic as the login
 * check handler.
 */
package com.youdao.jssdk.handler.user;

import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.UserInfo;

/**
 * 获取用户信息
 */
public class UserInfoHandler extends BaseJsHandler {
    @Override
    public void handle(Message message) {
        UserInfo userInfo = mYdkManager.getHandlerCallback().getUserInfo();
        if (userInfo != null) {
            mYdkManager.response(message, mYdkManager.gson().toJsonTree(userInfo).getAsJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }
}
