/*
 * Answers a JS request at once with the device's connectivity. It builds a NetworkTypeInfo from
 * YDKUtils' availability check and network type for the manager's context, turns it into a Gson
 * JSON object and responds with it.
 */
package com.youdao.jssdk.handler.network;

import com.youdao.jssdk.common.util.YDKUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.NetworkTypeInfo;

/**
 * 当前网络状态
 */
public class NetworkTypeHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        NetworkTypeInfo networkTypeInfo = new NetworkTypeInfo();
        networkTypeInfo.setOnLine(YDKUtils.isNetworkAvailable(mYdkManager.getContext()));
        networkTypeInfo.setNetworkType(YDKUtils.network(mYdkManager.getContext()));

        mYdkManager.response(message, mYdkManager.gson().toJsonTree(networkTypeInfo).getAsJsonObject());
    }
}
