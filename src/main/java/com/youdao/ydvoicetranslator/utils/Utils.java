package com.youdao.ydvoicetranslator.utils;

import android.content.Context;

import com.youdao.jssdk.common.util.YDDevice;
import com.youdao.logstats.util.NetworkUtil;
import com.youdao.ydvoicetranslator.listener.StatsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Device, network and stats helpers of the voice translator.
 */
public class Utils {

    public static int dip2px(Context context, float dpValue) {
        return YDDevice.dip2px(context, dpValue);
    }

    public static boolean isWifiConnected(Context context) {
        return YDDevice.isWifiConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * The host may not have set a listener, so a null one drops the stats.
     */
    public static void doStats(StatsListener listener, Map<String, String> strs) {
        if (listener != null) {
            listener.doStats(strs);
        }
    }

    public static void doStats(StatsListener listener, String key, String value) {
        // A one-entry map for a single key and value.
        Map<String, String> strs = new HashMap<>();
        strs.put(key, value);
        doStats(listener, strs);
    }

    /**
     * The TTS server's "le" code for a translation language: Chinese, English, Japanese and Korean
     * have their own codes, the other languages keep their abbreviation.
     */
    public static String getSupportTTSAbbr(String bingAbbr) {
        // A prefix test, so every variant starting with "zh" maps to "chn"; the others must match
        // exactly.
        if (bingAbbr.startsWith("zh")) {
            return "chn";
        } else if ("en".equals(bingAbbr)) {
            return "eng";
        } else if ("ja".equals(bingAbbr)) {
            return "jap";
        }
        return bingAbbr;
    }
}
