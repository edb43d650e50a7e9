/*
 * Answers getOrientationStatus by computing the orientation from the manager's context and
 * returning it as a JSON object built by the manager's Gson.
 */
package com.youdao.jssdk.handler.base;

import com.youdao.jssdk.common.util.YDKUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.OrientationStatusInfo;

public class OrientationStatusHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        OrientationStatusInfo statusInfo = new OrientationStatusInfo();
        statusInfo.setOrientation(YDKUtils.orientation(mYdkManager.getContext()));
        mYdkManager.response(message, mYdkManager.gson().toJsonTree(statusInfo).getAsJsonObject());
    }
}
