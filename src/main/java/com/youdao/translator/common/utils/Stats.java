/*
 * Builds flat string key/value maps that describe app events and hands them to YDLogTracker. The
 * tracker is first set up by init with a default server at DictSetting.STATS_URL, which carries
 * device fields from Env.agent(). Each public helper fills a fresh HashMap with its own keys,
 * usually skipping optional values that TextUtils.isEmpty reports as null or empty. The map then
 * goes through doEventStatistics(Map), the single exit point, which stamps the date and UI
 * language before calling YDLogTracker.doEvent. Many overloads simply forward to a fuller overload
 * with nulls, and force asks the tracker to upload what it holds.
 */
package com.youdao.translator.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.dict.DictSetting;
import com.youdao.logstats.manager.LogConfig;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.logstats.model.Server;
import com.youdao.translator.common.env.Env;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Stats {
    /**
     * 事件类型
     */
    public enum StatsType {
        /**
         * Constant names double as map keys, so click with the value "share" becomes the entry
         * click=share.
         */
        action,
        click,
        show,
        other
    }

    /**
     * Configures the tracker with device identity read from Env.agent(): category, imei, model,
     * mid, screen, vendor, version and keyfrom. These are attached as parameters of the default
     * server, with debug mode off, and the per-event helpers below do not repeat them.
     */
    public static void init(final Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("category", "android");
        params.put("imei", Env.agent().imei());
        params.put("model", Env.agent().model());
        params.put("mid", Env.agent().mid());
        params.put("screen", Env.agent().screen());
        params.put("vendor", Env.agent().vendor());
        params.put("version", Env.agent().version());
        params.put("keyfrom", Env.agent().keyFrom());
        Server defaultServer = new Server(DictSetting.STATS_URL);
        defaultServer.setParams(params);
        LogConfig logConfig = new LogConfig.Builder(context)
                .setDefaultServer(defaultServer)
                .setDebugMode(false)
                .build();
        YDLogTracker.init(logConfig);
    }

    /**
     * Formats the current moment in the device's default time zone as yyyy-MM-dd HH:mm:ss on a
     * 24-hour clock, so 2:05:09 pm becomes 14:05:09. A new SimpleDateFormat is built on each call
     * because instances of that class must not be shared across threads.
     */
    private static String currentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        return sdf.format(new Date());
    }

    /**
     * 查词统计
     *
     * @param value    动作名称
     * @param query    查词
     * @param langType 查词类型
     */
    public static void doQueryStatistics(StatsType statsType, final String value, String query, String langType) {
        Map<String, String> params = new HashMap<>();
        // The statsType constant picks the key under which value is stored, so (click, "search",
        // ...) gives click=search.
        switch (statsType) {
            case action:
                params.put("action", value);
                break;
            case click:
                params.put("click", value);
                break;
            case show:
                params.put("show", value);
                break;
            case other:
                params.put("other", value);
                break;
        }
        if (!TextUtils.isEmpty(value)) {
            params.put("q", query);
        }
        // type is added only when langType is non-empty.
        if (!TextUtils.isEmpty(langType)) {
            params.put("type", langType);
        }
        doEventStatistics(params);
    }

    /**
     * Turns the enum into the same-named key and delegates to the two-string overload, which
     * records a one-entry map such as show=panel plus the date and language fields.
     */
    public static void doEventStatistics(StatsType statsType, String value) {
        switch (statsType) {
            case action:
                doEventStatistics("action", value);
                break;
            case click:
                doEventStatistics("click", value);
                break;
            case show:
                doEventStatistics("show", value);
                break;
            default:
                doEventStatistics("other", value);
                break;
        }
    }

    /**
     * 特殊统计
     *
     * @param action 统计键
     * @param value  统计值
     */
    public static void doEventStatistics(String action, String value) {
        // Records exactly one caller-chosen key/value pair; a null value is put into the map as it
        // is.
        Map<String, String> params = new HashMap<>();
        params.put(action, value);
        doEventStatistics(params);
    }

    /**
     * ocr统计
     *
     * @param queryType   查词类型
     * @param queryAction ocr动作
     */
    public static void doOCREventStatistics(String queryAction, String queryType) {
        // Both values are stored even when they are null or empty, unlike most helpers here.
        Map<String, String> params = new HashMap<>();
        params.put("action", queryAction);
        params.put("type", queryType);
        doEventStatistics(params);
    }

    /**
     * ocr统计
     *
     * @param statsType 事件类型
     * @param query     动作名称
     * @param type      方向
     */
    public static void doOCREventStatistics(StatsType statsType, String query, String type) {
        Map<String, String> params = new HashMap<>();
        switch (statsType) {
            case action:
                params.put("action", query);
                doEventStatistics("action", query);
                break;
            case click:
                params.put("click", query);
                break;
        }
        // direction is included only when type is non-empty.
        if (!TextUtils.isEmpty(type)) {
            params.put("direction", type);
        }
        doEventStatistics(params);
    }

    /**
     * ocr统计
     *
     * @param queryAction ocr操作
     * @param des         操作详情
     * @param queryType   查词类型
     */
    public static void doOCREventStatistics(String queryAction, String des, String queryType) {
        // All three fields are always stored, with no emptiness checks.
        Map<String, String> params = new HashMap<>();
        params.put("action", queryAction);
        params.put("des", des);
        params.put("type", queryType);
        doEventStatistics(params);
    }

    /**
     * 翻译统计
     *
     * @param action  动作
     * @param type    查词类型
     * @param netType 网络类型
     */
    public static void doTransEventStatistics(String action, String type, String netType) {
        // action and type are always stored, but net_type only when netType is non-empty, so the
        // one-argument doTextEventStatistics, which passes null, omits it.
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("type", type);
        if (!TextUtils.isEmpty(netType)) {
            params.put("net_type", netType);
        }
        doEventStatistics(params);
    }

    /**
     * 浏览器插件统计
     *
     * @param action  动作
     * @param bindApp 绑定浏览器
     * @param appName 绑定的app名称
     */
    public static void doBundleEventStatistics(String action, String bindApp, String appName) {
        // Records action, bind_app and app_name, each stored even when null or empty.
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("bind_app", bindApp);
        params.put("app_name", appName);
        doEventStatistics(params);
    }

    /**
     * Every helper in this class ends here. The caller's map is changed in place, and any existing
     * date or language entry is overwritten. language is "zh" only when the system language code
     * is exactly "zh", and "en" for every other language, so "ja" is reported as "en".
     */
    public static void doEventStatistics(Map<String, String> params) {
        params.put("date", currentDateTime());
        params.put("language", LanguageUtils.getCurrentSystemLanguage().equals("zh") ? "zh" : "en");
        YDLogTracker.doEvent(params);
    }

    /**
     * Overwrites any action already in params with key, then adds date and language through the
     * map overload; the caller's map is modified.
     */
    public static void doEventStatistics(String key, Map<String, String> params) {
        params.put("action", key);
        doEventStatistics(params);
    }

    /**
     * type comes from LanguageUtils.getTextStatsLang(), and netType is null, so net_type is left
     * out.
     */
    public static void doTextEventStatistics(String action) {
        doTransEventStatistics(action, LanguageUtils.getTextStatsLang(), null);
    }

    public static void doTextEventStatistics(String action, String netType) {
        doTransEventStatistics(action, LanguageUtils.getTextStatsLang(), netType);
    }

    /**
     * Forwards with a null url, des, query and duration, so only action, type and the environment
     * fields can appear.
     */
    public static void doEventStatistics(String actionKey, String actionVal, String type) {
        doEventStatistics(actionKey, actionVal, type, null);
    }

    public static void doEventStatistics(String actionKey, String actionVal, String type, String url) {
        doEventStatistics(actionKey, actionVal, type, url, null, null);
    }

    public static void doEventStatistics(String actionKey, String actionVal, String type, String url, String des, String query) {
        doEventStatistics(actionKey, actionVal, type, url, des, query, null);
    }

    /**
     * Only actionVal is recorded, under the key "action". Each optional string is added only when
     * non-empty, and duration only when non-null: 1500L becomes duration="1500", while null omits
     * the key. abtest and ssid are read from Env.agent() at send time and added when non-empty.
     */
    public static void doEventStatistics(String actionKey, String actionVal, String type, String url, String des, String query, Long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("action", actionVal);
        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }
        if (!TextUtils.isEmpty(url)) {
            params.put("url", url);
        }
        if (!TextUtils.isEmpty(des)) {
            params.put("des", des);
        }
        if (!TextUtils.isEmpty(query)) {
            params.put("q", query);
        }
        if (!TextUtils.isEmpty(Env.agent().abtest())) {
            params.put("abtest", Env.agent().abtest());
        }
        if (!TextUtils.isEmpty(Env.agent().ssid())) {
            params.put("ssid", Env.agent().ssid());
        }
        if (duration != null) {
            params.put("duration", String.valueOf(duration));
        }
        doEventStatistics(params);
    }

    /**
     * Crash events are tagged other=crash, and des is stored even when null. abtest and ssid are
     * attached only when Env.agent() reports them non-empty.
     */
    public static void doCrashStatistics(String des) {
        Map<String, String> params = new HashMap<>();
        params.put("other", "crash");
        params.put("des", des);
        if (!TextUtils.isEmpty(Env.agent().abtest())) {
            params.put("abtest", Env.agent().abtest());
        }
        if (!TextUtils.isEmpty(Env.agent().ssid())) {
            params.put("ssid", Env.agent().ssid());
        }
        doEventStatistics(params);
    }

    /**
     * Forwards with a null query, type and des, so only name, duration and the environment fields
     * can appear.
     */
    public static void doTimingStatistics(String name, long duration) {
        doTimingStatistics(name, duration, null, null, null);
    }

    public static void doTimingStatistics(String name, long duration, String type) {
        doTimingStatistics(name, duration, null, type, null);
    }

    public static void doTimingStatistics(String name, long duration, String query, String type, String des) {
        Map<String, String> params = new HashMap<>();
        // The timing name goes under "other", and duration is always stored as decimal text,
        // including zero or negative values, so 250 gives duration="250".
        params.put("other", name);
        params.put("duration", String.valueOf(duration));

        if (!TextUtils.isEmpty(query)) {
            params.put("q", query);
        }
        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }
        if (!TextUtils.isEmpty(des)) {
            params.put("des", des);
        }
        if (!TextUtils.isEmpty(Env.agent().abtest())) {
            params.put("abtest", Env.agent().abtest());
        }
        if (!TextUtils.isEmpty(Env.agent().ssid())) {
            params.put("ssid", Env.agent().ssid());
        }
        doEventStatistics(params);
    }


    /**
     * Flushes through the tracker; no event map is built or stamped here.
     */
    public static void force() {
        YDLogTracker.forceUpload();
    }

    /**
     * The ad action is stored under "click", and ssid and source are added only when non-empty.
     * Unlike the other environment-tagging helpers, this one does not attach abtest.
     */
    public static void doADStatistics(String action, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("click", action);
        if (!TextUtils.isEmpty(Env.agent().ssid())) {
            params.put("ssid", Env.agent().ssid());
        }
        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }
        doEventStatistics(params);
    }
}
