/*
 * Holds a push's type and value; doPush hands the value to PushMessageFactory and runs the doPush
 * of the message built from it, passing any exception on to the caller.
 */
package com.youdao.translator.push.models;

import android.content.Context;

import com.youdao.translator.push.msg.PushMessageFactory;

/**
 * 推送内容：类型及其数据（value 为 PushMessageFactory 可解析的 JSON 字符串）
 */
public class PushInfo {

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void doPush(Context ctx) throws Exception {
        PushMessageFactory.create(value).doPush(ctx);
    }
}
