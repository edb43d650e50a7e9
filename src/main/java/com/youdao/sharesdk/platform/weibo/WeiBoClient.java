/*
 * Singleton that routes Weibo shares through SystemShareClient.sendTo, aimed at the Weibo package
 * and always without a title. Bitmaps are first saved with SystemShareClient.saveBitmap to obtain
 * a Uri.
 */
package com.youdao.sharesdk.platform.weibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.sharesdk.platform.other.SystemShareClient;

import java.io.File;

/**
 * Weibo share: the text (with the page link) and the image are sent to the Weibo client.
 */
public class WeiBoClient {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    private static WeiBoClient instance;
    private Context mContext;

    /**
     * Overwrites the stored context on every call, so shares use the context of the latest
     * getInstance caller.
     */
    public static synchronized WeiBoClient getInstance(Context context) {
        if (instance == null) {
            instance = new WeiBoClient();
        }
        instance.mContext = context;
        return instance;
    }

    public void shareText(String text) {
        SystemShareClient.sendTo(mContext, WEIBO_PACKAGE, null, text, null);
    }

    public void shareImageByPath(String text, String path) {
        SystemShareClient.sendTo(mContext, WEIBO_PACKAGE, null, text, Uri.fromFile(new File(path)));
    }

    /**
     * When saving the bitmap yields no Uri, nothing is sent and the caller is not told.
     */
    public void shareImageByBitmap(String text, Bitmap bitmap) {
        Uri uri = SystemShareClient.saveBitmap(mContext, bitmap);
        if (uri != null) {
            SystemShareClient.sendTo(mContext, WEIBO_PACKAGE, null, text, uri);
        }
    }

    /**
     * Example: content empty, defaultContent "Try it" and url "u" give the text "Try it u".
     * appName is not used, and the full image is preferred over thumb.
     */
    public void shareWebPage(String content, Bitmap image, String appName, String defaultContent,
                             Bitmap thumb, String url) {
        String text = TextUtils.isEmpty(content) ? defaultContent : content;
        if (!TextUtils.isEmpty(url)) {
            text = text + " " + url;
        }
        shareImageByBitmap(text, image != null ? image : thumb);
    }
}
