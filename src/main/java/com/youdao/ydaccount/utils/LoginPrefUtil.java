/*
 * Reads, writes and removes string values in the app's default shared preferences through a static
 * context, which init must set before any other call.
 */
package com.youdao.ydaccount.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class LoginPrefUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static synchronized String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(sContext).getString(key, defValue);
    }

    public static synchronized void putString(String key, String value) {
        // commit writes synchronously, so the value is stored when putString returns.
        PreferenceManager.getDefaultSharedPreferences(sContext).edit().putString(key, value).commit();
    }

    public static synchronized void remove(String key) {
        PreferenceManager.getDefaultSharedPreferences(sContext).edit().remove(key).commit();
    }
}
