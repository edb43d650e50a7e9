/*
 * Static settings for the dictionary client: endpoint URLs, local directory and index names, and a
 * suggestion limit. The static block runs once, when the class is first initialized, and sets
 * DICT_QUERY_FORMAT. When ON_TEST is true it also overwrites the update, list and download URLs
 * with test-host ones, and assigning ON_TEST later changes none of them.
 */
package com.youdao.dict;

import android.os.Environment;

public final class DictSetting {
    public static boolean ON_TEST = false;

    public static String rootDir() {
        // Rebuilt on each call from the current external storage path, and the trailing slash lets
        // callers append file names directly.
        return Environment.getExternalStorageDirectory().getPath() + "/Youdao/Translator/";
    }

    public static String ONLINE_DICT_LIST_URL = "http://dict.youdao.com/appapi/dblist?version=4.0";

    /**
     * Takes two %s arguments for String.format, flag first and then name.
     */
    public static String DOWN_LOAD_URL_FORMAT = "http://dict.youdao.com/appapi/dbrec?version=4.0&flag=%s&name=%s";
    public static String CHECK_SOFTWARE_UPDATE_FORMAT = "http://m.youdao.com/softupdate?";
    public static String CHECK_INDEX_UPDATE_FORMAT = "http://m.youdao.com/pageupdate?";

    public static String SOUND_UK = "http://dict.youdao.com/dictvoice?type=1&audio=";
    public static String SOUND_US_A = "http://dict.youdao.com/dictvoice?type=2&audio=";
    public static String SOUND_US_B = "http://dict.youdao.com/dictvoice?type=3&audio=";

    public static String SPEACH_URL = "http://dict.youdao.com/speech?audio=";

    public static String STATS_URL = "http://fanyi.youdao.com/appapi/log";

    /**
     * Has no initializer, and is set only in the static block below.
     */
    public static String DICT_QUERY_FORMAT;
    static {
        if (ON_TEST) {
            DICT_QUERY_FORMAT = "http://test-host-a.example:1122/dp?version=android_3.0&q=";
            CHECK_SOFTWARE_UPDATE_FORMAT = "http://test-host-b.example:18085/softupdate?";
            CHECK_INDEX_UPDATE_FORMAT = "http://test-host-a.example:8712/pageupdate?";
            ONLINE_DICT_LIST_URL = "http://test-host-a.example:1122/dblist?test=1&version=1.0";
            DOWN_LOAD_URL_FORMAT = "http://test-host-a.example:1122/dbrec?test=1&version=1.0&flag=%s&name=%s";
        } else {
            DICT_QUERY_FORMAT = "http://dict.youdao.com/jsonapi?client=mobile&q=";
        }
    }

    public static String PRONOUNCE_DEFAULT_DIR = "yd_speech";
    public static String LOCAL_DICT_DEFAULT_DIR = "dict_simple";
    public static String LOCAL_DICT_DEFAULT_INDEX_NAME = "yddict.idx";

    public static int MAX_SUGGEST_NUMBER = 20;
}
