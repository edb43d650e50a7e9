/*
 * Holds a single static voice-translation config and builds request URLs from it. One of the init
 * overloads must run first. It stores the config, picks the translation mode from the translation
 * URL, and sets up the network layer, language data, voice cache directory and VoiceManager, all
 * with the application context. Later getters call checkConfig, which throws until a config with a
 * non-empty xunfei app id is stored. getTranslateAUrl fills the template from getTranslationUrl
 * with the client, the encoded text, a timestamp and a signature.
 */
package com.youdao.ydvoicetranslator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.youdao.ydinternet.VolleyManager;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.model.VoiceTransConfig;
import com.youdao.ydvoicetranslator.utils.FileUtils;
import com.youdao.ydvoicetranslator.utils.StringUtils;
import com.youdao.ydvoicetranslator.voice.VoiceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TranslatorManager {
    private static VoiceTransConfig mVoiceConfig;


    // 0: translate_a 接口, 1: 其他翻译接口
    public static int CURRENT_TRANS_MODEL = 0;

    @Deprecated
    public static void init(Context context, String xunfeiAppId, String commonInfo) {
        init(context, xunfeiAppId, "http://translate.example/appapi/translate?", "http://tts.example/dictvoice?",
                commonInfo);
    }

    @Deprecated
    public static void init(Context context, String xunfeiAppId, String translationUrl, String commonInfo) {
        init(context, xunfeiAppId, translationUrl, "http://tts.example/dictvoice?", commonInfo);
    }

    @Deprecated
    public static void init(Context context, String xunfeiAppId, String translationUrl, String ttsUrl, String commonInfo) {
        // Builds a new config on each call and replaces any earlier one. The shorter deprecated
        // overloads end here, with default service URLs filled in.
        mVoiceConfig = new VoiceTransConfig();
        mVoiceConfig.setContext(context);
        mVoiceConfig.setXunfeiAppId(xunfeiAppId);
        mVoiceConfig.setTranslationUrl(translationUrl);
        mVoiceConfig.setTtsUrl(ttsUrl);
        mVoiceConfig.setCommonInfo(commonInfo);
        init();
    }

    /**
     * 初始化翻译工具管理类
     * url请调用getTranslationUrl、getTTSUrl 方法获取
     */
    public static void init(@NonNull VoiceTransConfig voiceConfig) {
        // Stored as given. The private init validates it right after.
        mVoiceConfig = voiceConfig;
        init();
    }

    private static void init() {

        // Throws IllegalArgumentException before any of the setup below runs when there is no
        // config or its app id is empty.
        checkConfig();

        initTransModel();

        Context appContext = mVoiceConfig.getContext().getApplicationContext();

        // Skips VolleyManager.init when it reports that it is already set up, so a repeated init
        // does not run it again.
        if (!VolleyManager.isInit()) {
            VolleyManager.init(appContext);
        }

        LanguageData.initSingleton(appContext);
        mVoiceDir = FileUtils.getDiskCacheDir(appContext, "voice_translation");

        VoiceManager.init(appContext, mVoiceConfig.getXunfeiAppId());

    }


    public static String getCommonInfo() {
        checkConfig();
        return mVoiceConfig.getCommonInfo();
    }


    public static String getTranslationUrl() {
        checkConfig();
        String translationUrl;
        if (CURRENT_TRANS_MODEL == 0) {
            // Four %s slots, filled in getTranslateAUrl in this order: client, encoded query,
            // timestamp, signature.
            translationUrl = mVoiceConfig.getTranslationUrl() + "&client=%s&version=2.0&scene=voice&i=%s&salt=%s&sign=%s";
        } else {
            // Two slots, filled by the caller with the type and then the query.
            translationUrl = mVoiceConfig.getTranslationUrl() + "&from=voice&doctype=json&type=%s&q=%s";
        }
        return translationUrl;
    }

    public static String getTTSUrl() {
        checkConfig();
        return mVoiceConfig.getTtsUrl() + "&le=%s&audio=%s";
    }

    public static String getBingUrl() {
        checkConfig();
        return "http://translate.example/appapi/bing?&from=%s&to=%s&text=%s";
    }

    private static File mVoiceDir;

    /**
     * Null until init has run.
     */
    public static File getVoiceDir() {
        return mVoiceDir;
    }

    /**
     * 获取翻译参数
     *
     * @param query    翻译文本
     * @param langFrom 语言类型
     * @param langTo   语言类型
     * @return 返回当前参数获取的请求URL
     */
    public static String getTranslateAUrl(String query, String langFrom, String langTo) {
        try {
            // The signature input joins client, the raw (not URL-encoded) query, the timestamp and
            // the secret key. For example, client c, query hi, time 1000 and key k give chi1000k,
            // which StringUtils.convertToMD5Format then turns into the signature.
            long timestamp = System.currentTimeMillis();
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String key = mVoiceConfig.getClient() + query + timestamp + mVoiceConfig.getSecretKey();
            String sign = StringUtils.convertToMD5Format(key);

            String finalUrl = String.format(getTranslationUrl(), mVoiceConfig.getClient(), encodedQuery,
                    timestamp, sign);

            // The target language is appended only when a source language is present, so a target
            // given alone is dropped.
            if (!TextUtils.isEmpty(langFrom)) {
                finalUrl = finalUrl + "&from=" + langFrom;
                if (!TextUtils.isEmpty(langTo)) {
                    finalUrl = finalUrl + "&to=" + langTo;
                }
            }

            // Common info is appended as is, with no separator added.
            if (!TextUtils.isEmpty(mVoiceConfig.getCommonInfo())) {
                finalUrl = finalUrl + mVoiceConfig.getCommonInfo();
            }

            return finalUrl;
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the stack trace is printed and the method falls through to
            // return null, so callers must handle null.
            e.printStackTrace();
        }

        return null;
    }

    private static void checkConfig() {
        if (mVoiceConfig == null || TextUtils.isEmpty(mVoiceConfig.getXunfeiAppId())) {
            throw new IllegalArgumentException("Firstly, Config translator manager!");
        }
    }

    private static void initTransModel() {
        // Any translation URL containing translate_a selects mode 0, and any other URL selects
        // mode 1.
        if (mVoiceConfig.getTranslationUrl().contains("translate_a")) {
            CURRENT_TRANS_MODEL = 0;
        } else {
            CURRENT_TRANS_MODEL = 1;
        }
    }

}
