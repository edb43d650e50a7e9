/*
 * Holds the push signature returned by the server as a lazily created singleton. On first access
 * it restores the last saved JSON from preferences. resetData overwrites the fields and saves the
 * JSON whenever it parses. PushManager checks isExpired before binding the account.
 */
package com.youdao.translator.push;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.translator.common.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSignature {
    private static volatile PushSignature instance;

    private boolean success;
    private String nonce;
    /**
     * Compared directly with System.currentTimeMillis, so it is treated as epoch milliseconds.
     */
    private long expire_time;
    private String signature;
    private int errorCode;
    private String msg;

    private PushSignature() {

    }

    public boolean isSuccess() {
        return success;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }

    public String getExpireTime() {
        return String.valueOf(expire_time);
    }

    public boolean isExpired() {
        // A fresh or failed signature has success false and counts as expired; a successful one
        // expires once its time has passed.
        return !success || expire_time < System.currentTimeMillis();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public static PushSignature getInstance(Context ctx) {
        if (instance == null) {
            synchronized (PushSignature.class) {
                if (instance == null) {
                    instance = new PushSignature();
                    // With nothing saved, readData passes null, which init rejects, so the fields
                    // keep their defaults and the instance counts as expired.
                    instance.readData();
                }
            }
        }
        return instance;
    }

    public boolean resetData(String result) {
        boolean ret = false;
        // Saved whenever the JSON parses, including failure responses. In that case nonce and
        // signature keep their previous values, but success false makes isExpired true.
        if (init(result)) {
            saveData(result);
            ret = true;
        }
        return ret;
    }

    private boolean init(String jsonString) {
        boolean parsed = false;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                // optBoolean yields false when the key is missing, so a response without "success"
                // is handled as a failure.
                this.success = json.optBoolean("success");
                if (this.success) {
                    this.nonce = json.optString("nonce");
                    this.expire_time = json.optLong("expire_time");
                    this.signature = json.optString("signature");
                } else {
                    this.errorCode = json.optInt("errorCode");
                    this.msg = json.optString("msg");
                }
                parsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }

    private void readData() {
        String pushJson = PreferenceUtils.getString("push_signature", null);
        resetData(pushJson);
    }

    private void saveData(String jsonString) {
        PreferenceUtils.putString("push_signature", jsonString);
    }
}
