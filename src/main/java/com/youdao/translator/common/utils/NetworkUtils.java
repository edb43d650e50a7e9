/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. The
 * no-argument forms take the application instance as context, checkNetwork forwards to
 * isNetworkAvailable, and escape forwards to the voice library's NetUtil.
 */
package com.youdao.translator.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.youdao.TranslatorApplication;
import com.youdao.ydvoicetranslator.net.NetUtil;

public class NetworkUtils {

    /**
     * True only when an active network exists and is connected. A missing ConnectivityManager or
     * no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Needs TranslatorApplication.getInstance() to be set, because its result is passed on as the
     * context.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(TranslatorApplication.getInstance());
    }

    /** Whether the network can be used; callers tell the user when it can't. */
    public static boolean checkNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean checkNetworkAvailable() {
        return isNetworkAvailable();
    }

    /**
     * Same test as isNetworkAvailable, but the active network must also be of type TYPE_WIFI, so a
     * connected mobile network gives false.
     */
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The voice library's escape, under the name that the uploader's Poster calls. */
    public static String escape(String src) {
        return NetUtil.escape(src);
    }
}
