/*
 * Parses the request's data into an ImageInfo with the manager's Gson and asks the host callback
 * to show it. JS then gets an ok object when previewImage returns true and an error object
 * otherwise.
 */
package com.youdao.jssdk.handler.image;

import com.google.gson.reflect.TypeToken;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.model.ImageInfo;

import java.lang.reflect.Type;

/**
 * 图片预览
 */
public class PreviewImageHandler extends BaseJsHandler {

    @Override
    public void handle(Message message) {
        // The TypeToken gives Gson a reflective Type for ImageInfo to deserialise into.
        Type type = new TypeToken<ImageInfo>() {
        }.getType();
        ImageInfo imageInfo = mYdkManager.gson().fromJson(message.data, type);
        if (mYdkManager.getHandlerCallback().previewImage(imageInfo)) {
            mYdkManager.response(message, JsonUtils.makeOkJsonObject());
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
        }
    }

}
