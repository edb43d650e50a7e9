/*
 * Push message that opens a web page. setData reads url and title from the payload, and doPush
 * posts a notification whose tap opens WebviewActivity with that url.
 */
package com.youdao.translator.push.models;

import android.content.Context;
import android.content.Intent;

import com.youdao.translator.R;
import com.youdao.translator.activity.WebviewActivity;
import com.youdao.translator.push.msg.PushMessageFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 推送Web网页数据对象
 */
public class PushWebPage extends PushMessageFactory.PushMessage {

    private String url;
    private String title;

    @Override
    public void setData(JSONObject msgContent) {
        // Absent keys become empty strings through optString.
        url = msgContent.optString("url");
        title = msgContent.optString("title");
    }

    @Override
    public void doPush(Context ctx) {
        Intent intent = new Intent(ctx, WebviewActivity.class);
        intent.putExtra("url", url);
        try {
            // The title is URL-decoded as UTF-8 before display. The random pushNotifyId is both
            // the request code and the notification id, so each message gets its own entry.
            notifyMsg(ctx, intent, pushNotifyId, ctx.getString(R.string.app_name), URLDecoder.decode(title, "UTF-8"), pushNotifyId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
