package com.youdao.ocr.utils;

import android.util.Log;

/**
 * Logging of the OCR part; the tag is a string or the object that logs.
 */
public class L {

    public static void d(Object tag, String msg) {
        Log.d(tagOf(tag), msg);
    }

    public static void e(Object tag, String msg, Throwable tr) {
        Log.e(tagOf(tag), msg, tr);
    }

    private static String tagOf(Object tag) {
        // A null tag throws NullPointerException; other non-String tags log under their class's
        // simple name.
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }
}
