/*
 * Small helpers whose string results are passed to the page: screen orientation, a coarse network
 * class, and the local id used for a file path.
 */
package com.youdao.jssdk.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class YDKUtils {
    public static final String LOCAL_ID_PREFIX = "file://";

    /**
     * "landscape" or "portrait".
     */
    public static String orientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "2g", "3g", "4g" or "none".
     */
    public static String network(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A missing or unconnected active network counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only Wi-Fi is told apart by type. Any other connected type is classed by its mobile
        // subtype in the switch below.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            // Every subtype not listed, including unknown ones, counts as "3g".
            default:
                return "3g";
        }
    }

    /**
     * The page's id of a local file.
     */
    public static String getLocalIdByPath(String path) {
        return LOCAL_ID_PREFIX + path;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the connectivity service is unavailable, which callers treat as no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
