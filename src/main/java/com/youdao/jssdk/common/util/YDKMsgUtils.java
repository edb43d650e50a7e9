/*
 * Typed readers for fields of a bridge message's JSON data that fall back instead of failing. Each
 * method returns the caller's default when the message, key or data is null, or when the key is
 * absent. It also returns the default when Gson cannot convert the element to the wanted type;
 * otherwise it returns the converted value.
 */
package com.youdao.jssdk.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.youdao.jssdk.jsbridge.entity.Message;

public class YDKMsgUtils {

    /**
     * Catching Throwable means any conversion failure, such as a JSON null or an object where a
     * primitive is expected, yields the default instead of an exception.
     */
    public static String optString(Message msg, String key, String defaultValue) {
        String ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsString();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * A string primitive holding digits also converts: {"n":"42"} gives 42, while {"n":"abc"}
     * fails to parse and gives the default.
     */
    public static int optInt(Message msg, String key, int defaultValue) {
        int ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsInt();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * Works like optInt; a numeric string such as "2.5" is parsed to 2.5f.
     */
    public static float optFloat(Message msg, String key, float defaultValue) {
        float ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsFloat();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    public static double optDouble(Message msg, String key, double defaultValue) {
        double ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsDouble();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * Gson reads a non-boolean primitive by parsing its string. So "true" in any case gives true,
     * while any other text, such as "1", gives false rather than the default.
     */
    public static boolean optBoolean(Message msg, String key, boolean defaultValue) {
        boolean ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsBoolean();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    public static long optLong(Message msg, String key, long defaultValue) {
        long ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsLong();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * Reads a short but returns it widened to long, so callers receive a long value.
     */
    public static long optShort(Message msg, String key, short defaultValue) {
        short ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsShort();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * Returns the stored element itself, so changes to the result also change the message data.
     */
    public static JsonArray optJsonArray(Message msg, String key, JsonArray defaultValue) {
        JsonArray ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsJsonArray();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * Same for objects: a non-object element, such as a string, falls back to the default.
     */
    public static JsonObject optJsonObject(Message msg, String key, JsonObject defaultValue) {
        JsonObject ret = defaultValue;
        if (msg != null && key != null && msg.data != null && msg.data.has(key)) {
            JsonElement jsonElement = msg.data.get(key);
            try {
                ret = jsonElement.getAsJsonObject();
            } catch (Throwable throwable) {
                // do nothing
            }
        }
        return ret;
    }
}
