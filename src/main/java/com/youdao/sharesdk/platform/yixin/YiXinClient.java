/*
 * Singleton that sends YiXin shares through SystemShareClient.sendTo, aimed at the YiXin package.
 * Every share method funnels into send. Bitmaps are first saved by SystemShareClient.saveBitmap to
 * obtain a Uri.
 */
package com.youdao.sharesdk.platform.yixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.youdao.sharesdk.platform.other.SystemShareClient;

import java.io.File;

/**
 * YiXin share: there is no SDK, so text and images go to the YiXin client by a send intent, where
 * the user picks a chat or the timeline.
 */
public class YiXinClient {
    public static final String YIXIN_PACKAGE = "im.yixin";

    private static YiXinClient instance;
    private Context mContext;

    /**
     * The context is overwritten on each call, so the most recent caller's context is used.
     */
    public static synchronized YiXinClient getInstance(Context context) {
        if (instance == null) {
            instance = new YiXinClient();
        }
        instance.mContext = context;
        return instance;
    }

    public void shareText(String text, boolean timeline) {
        send(null, text, null, timeline);
    }

    public void shareImageByPath(boolean timeline, String path) {
        send(null, null, Uri.fromFile(new File(path)), timeline);
    }

    /**
     * A bitmap that cannot be saved yields no Uri, and then nothing is sent.
     */
    public void shareImageByBitmap(boolean timeline, Bitmap bitmap) {
        Uri uri = SystemShareClient.saveBitmap(mContext, bitmap);
        if (uri != null) {
            send(null, null, uri, timeline);
        }
    }

    public void shareWebPage(String title, String description, boolean timeline, String url, Bitmap thumb) {
        // The text is description, a space, then url; for example, "Read" and "u" give "Read u".
        // The thumbnail Uri is passed as returned by saveBitmap.
        send(title, description + " " + url, SystemShareClient.saveBitmap(mContext, thumb), timeline);
    }

    private void send(String title, String text, Uri image, boolean timeline) {
        SystemShareClient.sendTo(mContext, YIXIN_PACKAGE, title, text, image);
    }
}
