/*
 * Logging for the JS bridge: d prints only when YDKConsts.IS_DEBUG_MODE is on, and e always
 * prints.
 */
package com.youdao.jssdk.common.util;

import android.util.Log;

import com.youdao.jssdk.common.consts.YDKConsts;

public class Logcat {

    public static void d(String tag, String msg) {
        if (YDKConsts.IS_DEBUG_MODE) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
