/*
 * Serves the app's settings from one SharedPreferences file through a lazily created singleton.
 * initSettings registers a descriptor for each key, holding its title, summary and a default
 * stored as a string. The typed getters read the saved value and fall back to that default, parsed
 * to the needed type. The put methods write any key with apply and return the instance so calls
 * can be chained, and listeners registered here observe changes to this file. Other code, such as
 * Agent.mayAnonyImei, reads these flags through getInstance.
 */
package com.youdao.translator.common.env;

import android.content.Context;
import android.content.SharedPreferences;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.data.setting.BasicPreferenceSetting;
import com.youdao.translator.data.setting.CheckboxPreferenceSetting;
import com.youdao.translator.data.setting.SimplePreferenceSetting;
import com.youdao.translator.data.setting.SliderPreferenceSetting;

import java.util.HashMap;

public class PreferenceSetting {
    /**
     * The single preference file that holds every setting value, whatever its key.
     */
    private SharedPreferences mPreferences;
    private static PreferenceSetting instance = null;
    /**
     * Maps each preference key to its descriptor. The getters take their defaults from it, so a
     * key read through getInt or getString must be registered here.
     */
    private HashMap<String, BasicPreferenceSetting> settingMap;

    private PreferenceSetting(Context context) {
        // The file name is fixed, so changing it would leave all previously saved settings behind
        // in the old file.
        mPreferences = context.getSharedPreferences("checkbox_clipboard_switch", Context.MODE_PRIVATE);
        initSettings();
    }

    /**
     * Creates the instance on first use from the application instance, which must already exist
     * when this is first called.
     */
    public static PreferenceSetting getInstance() {
        if (null == instance)
            instance = new PreferenceSetting(TranslatorApplication.getInstance());

        return instance;
    }

    /**
     * 默认2.
     */
    public int getVolumeRate() {
        // Reads the slider value as an int; when nothing is saved, the registered default "2" is
        // parsed to 2.
        return getInt(ADJUST_AUDIO_VOLUME);
    }

    /**
     * 默认关闭.
     */
    public boolean isAllowAutoTTS() {
        return getBoolean(ALLOW_AUTO_TTS);
    }

    /**
     * 默认打开.
     */
    public boolean isAllowSaveOcrpic() {
        // Agent.mayAnonyImei uses this to decide whether the device id is sent in full.
        return getBoolean(ALLOW_SAVE_OCRPIC);
    }

    /**
     * 默认false.
     */
    public boolean isClipboardWatcherNeedStart() {
        return getBoolean(CLIPBOARD_WORD_QUERY_KEY);
    }

    /**
     * 默认true.
     */
    public boolean isAutoVoiceTrans() {
        return getBoolean(AUTO_VOICE_TRANS_KEY);
    }

    /**
     * 实时翻译.
     */
    public boolean isRealTimeTrans() {
        return getBoolean(REAL_TIME_QUERY_KEY);
    }

    /**
     * With nothing saved this is true, from the registered checkbox default.
     */
    public boolean isQuickWordQueryStart() {
        return getBoolean(QUICK_WORD_QUERY_KEY);
    }

    /**
     * wlan自动检测离线数据包更新开关.
     */
    public boolean isWlanAutoDownloadUpdatePkgEnabled() {
        // This key has no registered descriptor, so it reads the file directly with false as the
        // default instead of going through getBoolean, which would always give false.
        return mPreferences.getBoolean(WLAN_AUTO_DOWNLOAD_UPDATE_PKG, false);
    }

    /**
     * 新增若干设置项
     */
    private void initSettings() {
        // Each entry is keyed by its own getKey(), so registering two settings under the same key
        // keeps only the later one. Titles are resolved once here, during construction, so they
        // keep the language active at that moment.
        settingMap = new HashMap<String, BasicPreferenceSetting>();

        // Simple settings get a key and a title here but no default value.
        SimplePreferenceSetting clear_trans_records = new SimplePreferenceSetting();
        clear_trans_records.setKey(CLEAR_TRANS_HISTORY);
        clear_trans_records.setTitle(getResString(R.string.clear_all_history));
        settingMap.put(clear_trans_records.getKey(), clear_trans_records);

        SliderPreferenceSetting adjust_audio_volume = new SliderPreferenceSetting();
        adjust_audio_volume.setKey(ADJUST_AUDIO_VOLUME);
        adjust_audio_volume.setTitle(getResString(R.string.speed_adjust));
        // Defaults are stored as strings. getInt parses this one with Integer.parseInt, so it must
        // stay a valid integer.
        adjust_audio_volume.setDefaultValue("2");
        settingMap.put(adjust_audio_volume.getKey(), adjust_audio_volume);

        CheckboxPreferenceSetting quick_query = new CheckboxPreferenceSetting();
        quick_query.setKey(QUICK_WORD_QUERY_KEY);
        quick_query.setTitle(getResString(R.string.quick_trans));
        quick_query.setSummary(getResString(R.string.quick_trans_intro));
        // Checkbox defaults are parsed with Boolean.parseBoolean, which treats any text other than
        // "true" (ignoring case) as false.
        quick_query.setDefaultValue("true");
        settingMap.put(quick_query.getKey(), quick_query);

        CheckboxPreferenceSetting clipboard_query = new CheckboxPreferenceSetting();
        clipboard_query.setKey(CLIPBOARD_WORD_QUERY_KEY);
        clipboard_query.setTitle(getResString(R.string.copy_trans));
        clipboard_query.setSummary(getResString(R.string.copy_trans_intro));
        clipboard_query.setDefaultValue("false");
        settingMap.put(clipboard_query.getKey(), clipboard_query);

		CheckboxPreferenceSetting push_recommendation = new CheckboxPreferenceSetting();
		push_recommendation.setKey(PUSH_RECOMMENDATION_KEY);
		push_recommendation.setTitle(getResString(R.string.accept_push));
		push_recommendation.setSummary(getResString(R.string.accept_push_intro));
		push_recommendation.setDefaultValue("true");
		settingMap.put(push_recommendation.getKey(), push_recommendation);

        CheckboxPreferenceSetting autoVoiceTrans = new CheckboxPreferenceSetting();
        autoVoiceTrans.setKey(AUTO_VOICE_TRANS_KEY);
        autoVoiceTrans.setTitle(getResString(R.string.auto_voice_trans));
        autoVoiceTrans.setSummary(getResString(R.string.auto_voice_trans_intro));
        autoVoiceTrans.setDefaultValue("true");
        settingMap.put(autoVoiceTrans.getKey(), autoVoiceTrans);

        CheckboxPreferenceSetting realTimeTrans = new CheckboxPreferenceSetting();
        realTimeTrans.setKey(REAL_TIME_QUERY_KEY);
        realTimeTrans.setTitle(getResString(R.string.real_time_trans));
        realTimeTrans.setSummary(getResString(R.string.real_time_trans_intro));
        realTimeTrans.setDefaultValue("true");
        settingMap.put(realTimeTrans.getKey(), realTimeTrans);

        CheckboxPreferenceSetting allow_auto_tts = new CheckboxPreferenceSetting();
        // Saved data is stored under the constant's string value, so it depends on that string and
        // not on the constant's name.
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
        // The version summary is a fixed literal, not read from the package.
        about_me.setSummary("v3.3.0");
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

    public String getResString(int res) {
        return TranslatorApplication.getInstance().getString(res);
    }

    /**
     * For an unregistered key this returns false without reading the stored value.
     */
    public boolean getBoolean(String key) {
        boolean result = false;
        // Example: with nothing saved, getBoolean(ALLOW_AUTO_TTS) returns false from its "false"
        // default, and after putBoolean(ALLOW_AUTO_TTS, true) it returns true.
        if (!settingMap.containsKey(key)) {
            return result;
        }

        BasicPreferenceSetting settings = settingMap.get(key);
        Boolean aBoolean = Boolean.parseBoolean(settings.getDefaultValue());
        result = mPreferences.getBoolean(key, aBoolean);
        return result;
    }

    /**
     * The key must be registered with a default that parses as an integer.
     */
    public int getInt(String key) {
        BasicPreferenceSetting setting = settingMap.get(key);
        Integer anInt = Integer.parseInt(setting.getDefaultValue());
        return mPreferences.getInt(key, anInt);
    }

    /**
     * Falls back to the registered default string, so the key must be registered.
     */
    public String getString(String key) {
        BasicPreferenceSetting setting = settingMap.get(key);
        return mPreferences.getString(key, setting.getDefaultValue());
    }

    /**
     * Writes any key, registered or not. apply saves to disk asynchronously, but the getters see
     * the new value right away.
     */
    public PreferenceSetting putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean(key, value);
        edit.apply();

        return this;
    }

    public PreferenceSetting putInt(String key, int value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(key, value);
        edit.apply();
        return this;
    }

    public PreferenceSetting putString(String key, String value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putString(key, value);
        edit.apply();
        return this;
    }

    /**
     * Returns null for a key that initSettings did not register.
     */
    public BasicPreferenceSetting getSetting(String key) {
        return settingMap.get(key);
    }

    /**
     * SharedPreferences.OnSharedPreferenceChangeListener
     */
    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is called for changes to any key in this file, including writes made
        // through the put methods.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * 清除历史纪录
     */
    public static final String CLEAR_TRANS_HISTORY = "clear_trans_history";
    /**
     * 扬声器音量控制
     */
    public static final String ADJUST_AUDIO_VOLUME = "adjust_audio_volume";
    /**
     * 开启快速单词查询
     */
    public static final String QUICK_WORD_QUERY_KEY = "quick_word_query";
    /**
     * 开启剪贴板查询
     */
    public static final String CLIPBOARD_WORD_QUERY_KEY = "clipboard_word_query";
    /**
     * 开启推荐推送服务
     */
    public static final String PUSH_RECOMMENDATION_KEY = "push_recommendation";
    /**
     * 开启自动语音翻译
     */
    public static final String AUTO_VOICE_TRANS_KEY = "auto_voice_trans";
    /**
     * 实时翻译
     */
    public static final String REAL_TIME_QUERY_KEY = "real_time_query";
    /**
     * 是否自动播放tts
     */
    public static final String ALLOW_AUTO_TTS = "allow_landscape";
    /**
     * 是否允许保存图片信息帮助我们提高服务质量
     */
    public static final String ALLOW_SAVE_OCRPIC = "allow_save_ocrpic";
    /**
     * 下载离线翻译数据包
     */
    public static final String OFFLINE_TRANS_DATA_DOWNLOAD = "offline_trans_data_download";
    /**
     * 用户反馈
     */
    public static final String USER_FEEDBACK = "user_feedback";
    /**
     * 关于我们
     */
    public static final String ABOUT_ME = "about_me";

    /**
     * Every key from here down except WLAN_AUTO_DOWNLOAD_UPDATE_PKG is registered in initSettings.
     */
    public static final String MARKET_GRADE = "market_grade";
    public static final String APP_HELP = "app_help";
    public static final String RECOMMEND_FRIEND = "recommend_friend";
    public static final String WLAN_AUTO_DOWNLOAD_UPDATE_PKG = "wlan_auto_download_update_pkg";
    public static final String SATISFY_INVESTIGATION = "satisfy_investigation";
    public static final String CHECK_UPDATE = "check_update";
}
