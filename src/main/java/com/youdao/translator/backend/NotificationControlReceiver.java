/*
 * Handles the close button on the clipboard notification: it shows a toast, tells ClipboardWatcher
 * to stop watching, and sets the clipboard_word_query preference to false.
 */
package com.youdao.translator.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.translator.clip.ClipboardWatcher;
import com.youdao.translator.env.PreferenceSetting;
import com.youdao.translator.utils.Toaster;

public class NotificationControlReceiver extends BroadcastReceiver {

    public static final String TAG = "NotificationControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toaster.toast(context, "复制查词已关闭");
        ClipboardWatcher.stopWatch(context);
        // The preference is set to false so the feature is recorded as off, not just stopped for
        // now.
        PreferenceSetting.getInstance().putBoolean("clipboard_word_query",false);
    }
}
