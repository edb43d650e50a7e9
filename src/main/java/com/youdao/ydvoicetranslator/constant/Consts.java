package com.youdao.ydvoicetranslator.constant;

import android.content.Context;

import com.youdao.ydvoicetranslator.utils.FileUtils;

public class Consts {

    /**
     * Folder of the recognizer's recording (iat.wav) and of the recordings waiting for upload;
     * set by init, ends with "/".
     */
    public static String PATH_TMP = "";

    /**
     * Keywords of a voice egg, each played from the URL at the same index after a bubble plays.
     */
    public static final String[] VOICE_EGGS_KEYS = {};
    /**
     * Keys and URLs are matched by index, so both arrays must keep the same length and order.
     */
    public static final String[] VOICE_EGGS_URLS = {};

    public static void init(Context context) {
        // Must run before any path is built from PATH_TMP. The trailing "/" lets a file name be
        // appended directly, as in PATH_TMP + "iat.wav".
        PATH_TMP = FileUtils.getDiskCacheDir(context, "voice_tmp").getAbsolutePath() + "/";
    }
}
