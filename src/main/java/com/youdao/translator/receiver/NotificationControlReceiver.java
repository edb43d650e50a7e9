/*
 * Turns copy-to-translate off when its broadcast arrives. It shows a toast, sends ClipboardWatcher
 * the STOP action and saves the clipboard_word_query preference as false.
 */
package com.youdao.translator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.service.ClipboardWatcher;

/**
 * desc : 控制通知状态栏的Receiver
 */
public class NotificationControlReceiver extends BroadcastReceiver {

    public static final String TAG = "NotificationControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toaster.toast(context, "复制查词已关闭");
        ClipboardWatcher.stopWatch(context);
        PreferenceSetting.getInstance().putBoolean("clipboard_word_query", false);
    }
}
