/*
 * Checks whether a service with a given class name appears among the running services that
 * ActivityManager reports. The two public checks differ only in which ClipboardWatcher class-name
 * constant they pass.
 */
package com.youdao.translator.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.youdao.translator.service.ClipboardWatcher;

/**
 * Tells whether a clipboard-lookup service, this app's or the dictionary app's, is running.
 */
public class ApplicationUtils {

    public static boolean isTranslatorClipboardServiceRunning(Context context) {
        return isServiceRunning(context, ClipboardWatcher.YD_TRANS_SERVICE_NAME);
    }

    public static boolean isDictClipboardServiceRunning(Context context) {
        return isServiceRunning(context, ClipboardWatcher.YD_DICT_SERVICE_NAME);
    }

    private static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so no running service is cut off before the
        // name test. The first match returns true, and an empty list gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
