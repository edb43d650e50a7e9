package com.youdao.translator.utils;

/**
 * Static helpers only. isEmpty treats null and "" alike, so callers need no separate null check.
 */
public class StringUtils {

    /** True for null and for the empty string. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
