/*
 * Stand-in for the maker's JSON helper library (com.youdao.yjson), which can't be had; it hands the work
 * on to Gson. Unreadable or empty input gives null.
 */
package com.youdao.yjson;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YJson {
    private static final Gson GSON = new Gson();

    public static <T> T getObj(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> getList(String json, Class<T[]> clazz) {
        T[] array = getObj(json, clazz);
        return array == null ? null : new ArrayList<T>(Arrays.asList(array));
    }

    public static String getString(Object obj, Class<?> clazz) {
        return GSON.toJson(obj, clazz);
    }
}
