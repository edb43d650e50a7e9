/*
 * Wraps one shared Gson instance to turn JSON text into objects and back; parsing gives null
 * instead of throwing.
 */
package com.youdao.ydaccount.utils;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Null for empty or unreadable JSON.
     */
    public static <T> T getObj(String json, Class<T> clazz) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            // Any parse failure, such as malformed text or a type mismatch, is printed and then
            // turned into null.
            e.printStackTrace();
            return null;
        }
    }

    public static <T> String getString(T obj, Class<T> clazz) {
        return GSON.toJson(obj, clazz);
    }
}
