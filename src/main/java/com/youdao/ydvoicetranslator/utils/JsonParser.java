package com.youdao.ydvoicetranslator.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers for the recognizer's and the translation servers' JSON answers.
 */
public class JsonParser {

    /**
     * One partial dictation result: the first candidate word of each segment, joined.
     * {"ws":[{"cw":[{"w":"hello"}]},{"cw":[{"w":" world"}]}]} gives "hello world".
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            // Malformed JSON or a missing "ws" gives "".
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate counts. A segment with an empty "cw" throws, and the
                // words joined up to then are returned.
                ret.append(items.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * The translation server's answer: every "tgt" of translateResult, one per line.
     */
    public static String parseTranslation(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray result = new JSONObject(json).getJSONArray("translateResult");
            for (int i = 0; i < result.length(); i++) {
                // translateResult is an array of arrays; every inner entry gives one line.
                JSONArray line = result.getJSONArray(i);
                for (int j = 0; j < line.length(); j++) {
                    // The separator goes only between entries, so there is no trailing newline.
                    if (ret.length() > 0) {
                        ret.append("\n");
                    }
                    // An entry without "tgt" adds an empty line.
                    ret.append(line.getJSONObject(j).optString("tgt"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * The translate_a answer {"code":0,"data":"..."}: its data, or "" when the code is not 0.
     */
    public static String parseTranslateA(String json) {
        try {
            JSONObject response = new JSONObject(json);
            // A missing code counts as -1, so only an explicit 0 is success.
            if (response.optInt("code", -1) == 0) {
                // A missing "data" also gives "".
                return response.optString("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
