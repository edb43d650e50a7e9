/*
 * Mutable settings bag for the translator: an Android Context, translation and TTS endpoint URLs
 * with defaults, and client identity values including a secret key and an app id. It has plain
 * getters and setters only, and any field left unset stays null.
 */
package com.youdao.ydvoicetranslator.model;

import android.content.Context;

public class VoiceTransConfig {

    private Context context;
    /**
     * Both default endpoints end with ?, ready for query parameters to be appended; the setters
     * replace them whole.
     */
    private String translationUrl = "http://api-one.example/appapi/translate?";
    private String ttsUrl = "http://api-two.example/dictvoice?";
    private String commonInfo;
    private String client;
    private String secretKey;
    private String xunfeiAppId;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getXunfeiAppId() {
        return xunfeiAppId;
    }

    public void setXunfeiAppId(String xunfeiAppId) {
        this.xunfeiAppId = xunfeiAppId;
    }

    public String getTranslationUrl() {
        return translationUrl;
    }

    public void setTranslationUrl(String translationUrl) {
        this.translationUrl = translationUrl;
    }

    public String getTtsUrl() { return ttsUrl; }

    public void setTtsUrl(String ttsUrl) {
        this.ttsUrl = ttsUrl;
    }

    public String getCommonInfo() { return commonInfo; }

    public void setCommonInfo(String commonInfo) {
        this.commonInfo = commonInfo;
    }

    public String getClient() { return client; }

    public void setClient(String client) {
        this.client = client;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }


}
