/*
 * Central settings store: a lazily created singleton that reads and writes one private
 * SharedPreferences file and keeps a map of setting descriptors, each holding a key, a display
 * title, an optional summary and a default value as text. Readers look the key up in the map to
 * parse its default, then ask the preferences for the stored value, so a stored value wins and the
 * descriptor only fills the gap. The checkbox and slider descriptor classes call back into this
 * singleton for their values. Writers commit at once, so change listeners registered here see each
 * write. It also reports whether a network, or Wi-Fi in particular, is connected.
 */
package com.youdao.translator.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.model.BasicPreferenceSetting;
import com.youdao.translator.model.CheckboxPreferenceSetting;
import com.youdao.translator.model.SimplePreferenceSetting;
import com.youdao.translator.model.SliderPreferenceSetting;

import java.util.HashMap;

/**
 * 偏好设置.
 */

public class PreferenceSetting {
    public static final String TAG = "PreferenceSetting";
    /**
     * Application context from getInstance; used for string resources and the connectivity
     * service, so it must be set before initSettings runs.
     */
    private Context mContext;
    /**
     * Single backing file for every setting read or written through this class.
     */
    private SharedPreferences mPreferences;
    /**
     * Descriptors keyed by preference key, filled once from the constructor; only keys registered
     * there have defaults, and getBoolean treats any other key as false.
     */
    private HashMap<String, BasicPreferenceSetting> settingMap;
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static PreferenceSetting instance = null;
    /**
     * 是否需要订阅来自剪贴板的查词服务
     */
    public static final String CLIPBOARD_WORD_QUERY_KEY = "clipboard_word_query";

    /**
     * 是否需要开启快速查词服务
     */
    public static final String QUICK_WORD_QUERY_KEY = "quick_word_query";

    /**
     * 是否需要开启实时翻译
     */
    public static final String REAL_TIME_QUERY_KEY = "real_time_query";

    public static final String ALLOW_AUTO_TTS = "allow_landscape";

    public static final String ALLOW_SAVE_OCRPIC = "allow_save_ocrpic";

    public static final String CLEAR_TRANS_HISTORY = "clear_trans_history";

    public static final String OFFLINE_TRANS_DATA_DOWNLOAD = "offline_trans_data_download";

    public static final String APP_HELP = "app_help";

    public static final String SATISFY_INVESTIGATION = "satisfy_investigation";

    public static final String USER_FEEDBACK = "user_feedback";

    public static final String MARKET_GRADE = "market_grade";

    public static final String CHECK_UPDATE = "check_update";

    public static final String ABOUT_ME = "about_me";

    public static final String RECOMMEND_FRIEND = "recommend_friend";

    public static final String PUSH_RECOMMENDATION_KEY = "push_recommendation";

    public static final String ADJUST_AUDIO_VOLUME = "adjust_audio_volume";

    public static final String WLAN_AUTO_DOWNLOAD_UPDATE_PKG = "wlan_auto_download_update_pkg";

    /**
     * 是否需要开启剪贴板监听服务
     * @return bool
     */
    public boolean isClipboardWatcherNeedStart() {
        return getBoolean(CLIPBOARD_WORD_QUERY_KEY);
    }

    /**
     * 是否需要开启实时翻译
     * @return bool
     */
    public boolean isRealTimeTrans() {
        return getBoolean(REAL_TIME_QUERY_KEY);
    }

    /**
     * 是否需要开启快速查词服务
     * @return bool
     */
    public boolean isQuickWordQueryStart() {
        return getBoolean(QUICK_WORD_QUERY_KEY);
    }

    public boolean isAllowAutoTTS() {
        return getBoolean(ALLOW_AUTO_TTS);
    }

    /**
     * Falls back to the slider default of 2 when nothing has been stored yet.
     */
    public int getVolumeRate() { return getInt(ADJUST_AUDIO_VOLUME); }

    public boolean isAllowSaveOcrpic() {
        return getBoolean(ALLOW_SAVE_OCRPIC);
    }

    /**
     * Reads the file directly with a false default because this key has no descriptor, and
     * getBoolean would return false for it without ever consulting the stored value.
     */
    public boolean isWlanAutoDownloadUpdatePkgEnabled() {
        return mPreferences.getBoolean(WLAN_AUTO_DOWNLOAD_UPDATE_PKG, false);
    }

    /**
     * constructor method
     * @param context 上下文
     */
    private PreferenceSetting(Context context) {
        mContext = context;
        // Every setting shares this private file; the platform returns the same SharedPreferences
        // object for the same name within a process.
        mPreferences = context.getSharedPreferences("checkbox_clipboard_switch", Context.MODE_PRIVATE);
        // Runs only after mContext is assigned, because every descriptor title is loaded through
        // getResString.
        initSettings();
    }

    public static PreferenceSetting getInstance() {
        if (instance == null) {
            // Built on the application context, so the singleton holds no Activity.
            instance = new PreferenceSetting(TranslatorApplication.getInstance());
        }
        return instance;
    }

    private void initSettings(){
        // Each descriptor is stored under its own key, so registering a second descriptor with the
        // same key would replace the first; the map does not keep the order used below.
        settingMap = new HashMap<>();
        SimplePreferenceSetting clear_trans_records = new SimplePreferenceSetting();
        clear_trans_records.setKey(CLEAR_TRANS_HISTORY);
        clear_trans_records.setTitle(getResString(R.string.clear_all_history));
        settingMap.put(clear_trans_records.getKey(), clear_trans_records);

        SliderPreferenceSetting adjust_audio_volume = new SliderPreferenceSetting();
        adjust_audio_volume.setKey(ADJUST_AUDIO_VOLUME);
        adjust_audio_volume.setTitle(getResString(R.string.speed_adjust));
        // Default kept as text and parsed by getInt, so the slider reads 2 until a value is
        // written.
        adjust_audio_volume.setDefaultValue("2");
        settingMap.put(adjust_audio_volume.getKey(), adjust_audio_volume);

        CheckboxPreferenceSetting quick_query = new CheckboxPreferenceSetting();
        quick_query.setKey(QUICK_WORD_QUERY_KEY);
        quick_query.setTitle(getResString(R.string.quick_trans));
        quick_query.setSummary(getResString(R.string.quick_trans_intro));
        // Checkbox defaults are parsed with Boolean.parseBoolean, so only the text true, in any
        // letter case, yields true.
        quick_query.setDefaultValue("true");
        settingMap.put(quick_query.getKey(), quick_query);

        CheckboxPreferenceSetting clipboard_query = new CheckboxPreferenceSetting();
        clipboard_query.setKey(CLIPBOARD_WORD_QUERY_KEY);
        clipboard_query.setTitle(getResString(R.string.copy_trans));
        clipboard_query.setSummary(getResString(R.string.copy_trans_intro));
        // Clipboard lookup defaults to off, while quick lookup, push and real-time translation
        // default to on.
        clipboard_query.setDefaultValue("false");
        settingMap.put(clipboard_query.getKey(), clipboard_query);

        CheckboxPreferenceSetting push_recommendation = new CheckboxPreferenceSetting();
        push_recommendation.setKey(PUSH_RECOMMENDATION_KEY);
        push_recommendation.setTitle(getResString(R.string.accept_push));
        push_recommendation.setSummary(getResString(R.string.accept_push_intro));
        push_recommendation.setDefaultValue("true");
        settingMap.put(push_recommendation.getKey(), push_recommendation);

        CheckboxPreferenceSetting realTimeTrans = new CheckboxPreferenceSetting();
        realTimeTrans.setKey(REAL_TIME_QUERY_KEY);
        realTimeTrans.setTitle(getResString(R.string.real_time_trans));
        realTimeTrans.setSummary(getResString(R.string.real_time_trans_intro));
        realTimeTrans.setDefaultValue("true");
        settingMap.put(realTimeTrans.getKey(), realTimeTrans);

        CheckboxPreferenceSetting allow_auto_tts = new CheckboxPreferenceSetting();
        allow_auto_tts.setKey(ALLOW_AUTO_TTS);
        allow_auto_tts.setTitle(getResString(R.string.auto_pronounce));
        allow_auto_tts.setSummary(getResString(R.string.auto_pronounce_intro));
        allow_auto_tts.setDefaultValue("false");
        settingMap.put(allow_auto_tts.getKey(), allow_auto_tts);

        CheckboxPreferenceSetting allow_save_ocrpic = new CheckboxPreferenceSetting();
        allow_save_ocrpic.setKey(ALLOW_SAVE_OCRPIC);
        allow_save_ocrpic.setTitle(getResString(R.string.quality_improve));
        allow_save_ocrpic.setSummary(getResString(R.string.quality_improve_intro));
        allow_save_ocrpic.setDefaultValue("true");
        settingMap.put(allow_save_ocrpic.getKey(), allow_save_ocrpic);

        // Simple rows get only a key and a title here; no default value is set for them.
        SimplePreferenceSetting offlineTransData = new SimplePreferenceSetting();
        offlineTransData.setKey(OFFLINE_TRANS_DATA_DOWNLOAD);
        offlineTransData.setTitle(getResString(R.string.offline_pkg_download));
        settingMap.put(offlineTransData.getKey(), offlineTransData);

        SimplePreferenceSetting satisfy = new SimplePreferenceSetting();
        satisfy.setKey(SATISFY_INVESTIGATION);
        satisfy.setTitle(getResString(R.string.nps_tip));
        settingMap.put(satisfy.getKey(), satisfy);

        SimplePreferenceSetting feedback = new SimplePreferenceSetting();
        feedback.setKey(USER_FEEDBACK);
        feedback.setTitle(getResString(R.string.feedback));
        settingMap.put(feedback.getKey(), feedback);

        SimplePreferenceSetting about_me = new SimplePreferenceSetting();
        about_me.setKey(ABOUT_ME);
        about_me.setSummary("v3.0.0");
        about_me.setTitle(getResString(R.string.about_title));
        settingMap.put(about_me.getKey(), about_me);

        SimplePreferenceSetting market_grade = new SimplePreferenceSetting();
        market_grade.setKey(MARKET_GRADE);
        market_grade.setTitle(getResString(R.string.mark_support));
        settingMap.put(market_grade.getKey(), market_grade);

        SimplePreferenceSetting app_help = new SimplePreferenceSetting();
        app_help.setKey(APP_HELP);
        app_help.setTitle(getResString(R.string.help_intro));
        settingMap.put(app_help.getKey(), app_help);

        SimplePreferenceSetting recommend = new SimplePreferenceSetting();
        recommend.setKey(RECOMMEND_FRIEND);
        recommend.setTitle(getResString(R.string.share_to_friend));
        settingMap.put(recommend.getKey(), recommend);

        SimplePreferenceSetting check_update = new SimplePreferenceSetting();
        check_update.setKey(CHECK_UPDATE);
        check_update.setTitle(getResString(R.string.check_update));
        settingMap.put(check_update.getKey(), check_update);
    }

    public String getResString(int id){
        // Resolves the resource through the stored context, so it works only after the constructor
        // has assigned mContext.
        return mContext.getString(id);
    }

    /**
     * 读取偏好设置
     * @param key 设置key
     * @return bool
     */
    public boolean getBoolean(String key) {
        // An unregistered key short-circuits to false without reading the file, even if a value
        // was stored under that key.
        if (!settingMap.containsKey(key)){
            return  false;
        }else {
            // Example: QUICK_WORD_QUERY_KEY has the default true, so with nothing stored the
            // result is true; after putBoolean(key, false) the stored false is returned instead.
            Boolean defaultValue = Boolean.parseBoolean(settingMap.get(key).getDefaultValue());
            return mPreferences.getBoolean(key, defaultValue);
        }
    }

    public int getInt(String key) {
        // Precondition: the key must be registered and its default must parse as an integer. A
        // missing descriptor fails with NullPointerException, and non-numeric text with
        // NumberFormatException. Of the registered keys, only ADJUST_AUDIO_VOLUME gets a numeric
        // default here.
        Integer defaultValue = Integer.parseInt(settingMap.get(key).getDefaultValue());
        return mPreferences.getInt(key, defaultValue);
    }

    public String getString(String key) {
        // Same registration precondition as getInt; SharedPreferences throws ClassCastException if
        // the key holds a non-string value, such as the slider's int.
        return mPreferences.getString(key, settingMap.get(key).getDefaultValue());
    }


    /**
     * 设置偏好设置
     * @param key 设置key
     * @param value 真假
     * @return PreferenceSetting
     */
    public PreferenceSetting putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread and notifies registered listeners; its
        // success flag is discarded. Returning this lets callers chain several writes.
        editor.commit();
        return this;
    }

    public PreferenceSetting putInt(String key, int value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        // Same synchronous write as putBoolean, for integer values such as the slider setting.
        editor.commit();
        return this;
    }

    public PreferenceSetting putString(String key, String value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
        return this;
    }


    public BasicPreferenceSetting getSetting(String key){
        // Returns the shared descriptor object itself, or null for an unregistered key.
        return settingMap.get(key);
    }
    /**
     * 网络是否可用
     * @return bool
     */
    public boolean networkEnableToUse() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // turns that into false.
        NetworkInfo aNet = connMgr.getActiveNetworkInfo();
        return aNet != null && aNet.isConnected();
    }

    /**
     * 是否使用Wifi联网
     * @return bool
     */
    public boolean connectedAsWifi() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aNet = connMgr.getActiveNetworkInfo();
        // Only the Wi-Fi connection type counts; a connected mobile or other network returns
        // false.
        return aNet != null && aNet.isConnected() && aNet.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference for
        // callbacks to keep arriving, and must unregister with the same instance.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
