/*
 * Builds JSON result objects in two styles. The static helpers stamp a Gson JsonObject with a
 * status pair: code 1000 with errMsg "OK" for success, or code 1002 with errMsg "error" for
 * failure. The nested Builder assembles an org.json JSONObject through chained puts.
 */
package com.youdao.jssdk.common.util;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static JsonObject makeOkJsonObject() {
        return makeOkJsonObject(new JsonObject());
    }

    public static JsonObject makeErrorJsonObject() {
        return makeErrorJsonObject(new JsonObject());
    }

    /**
     * A null argument gets a fresh object. addProperty replaces any code or errMsg already
     * present, so an existing result object can be turned from OK to error.
     */
    public static JsonObject makeErrorJsonObject(JsonObject jsonObject) {
        if (jsonObject == null) jsonObject = new JsonObject();
        jsonObject.addProperty("code", 1002);
        jsonObject.addProperty("errMsg", "error");
        return jsonObject;
    }

    public static JsonObject makeOkJsonObject(JsonObject jsonObject) {
        if (jsonObject == null) jsonObject = new JsonObject();
        jsonObject.addProperty("code", 1000);
        jsonObject.addProperty("errMsg", "OK");
        return jsonObject;
    }

    /**
     * Each put swallows JSONException, so a rejected key or value is dropped without notice and
     * the chain goes on.
     */
    public static class Builder {

        private JSONObject jsonObject;

        public Builder() {
            jsonObject = new JSONObject();
        }

        public Builder put(String key, String value) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // do nothing
            }
            return this;
        }

        public Builder put(String key, boolean value) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // do nothing
            }
            return this;
        }

        public Builder put(String key, int value) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // do nothing
            }
            return this;
        }

        public Builder setCodeStatus(int status) {
            put("code", status);
            return this;
        }

        /**
         * Returns the held object itself, so puts made after build still change it.
         */
        public JSONObject build() {
            return jsonObject;
        }
    }
}
