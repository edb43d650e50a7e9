/*
 * Key names under which the app stores preference values, gathered here so that every reader and
 * writer uses the same string; renaming a value here leaves data saved under the old key
 * unreachable.
 */
package com.youdao.translator.config;

/**
 * 偏好设置的常量
 *
 */
public class PreferenceConstant {
    
    // 偏好设置名
	public static final String APP_NEW_FEATURE = "appNewFeature";
	public static final String APP_UPDATE_INFO = "appUpdateInfo";
	public static final String CLIPBOARD_SWITCH = "checkbox_clipboard_switch";
	public static final String MAIN_LAUNCH_COUNT = "main_launch_count";
	public static final String MAIN_LAUNCH_VERSION = "main_launch_version";
	public static final String STOP_AUTO_FINISH_SPLASH = "auto_finish_splash";
	public static final String LAST_SPLASH_AD_ID = "last_splash_ad_id";
	public static final String CURRENT_VERSION = "current_version";
	public static final String LAST_CACHED_SPLASH_AD_PATH = "last_cached_splash_ad_path";
	public static final String SPLASH_AD_STORED_IMAGE_URL = "splash_ad_stored_image_url";
	public static final String KEY_SHOW_VOICE_TRANS_GUIDE = "show_voice_guide";

	// 出截图翻译用到偏好设置
	public static final String KEY_CROPPER_LANGUAGE_SELECT = "cropper_lang_select";

	// 主界面引导
	public static final String APP_INTRO_COUNT = "app_intro_count";
	
	/**
	 * These camelCase keys differ in style from the snake_case ones above; the exact spelling
	 * matters because it must match what was stored.
	 */
	public static final String IS_FIRST_IN = "isFirstIn";
	public static final String IS_NEED_UPDATE = "isNeedUpdate";
	public static final String USE_INTERVAL = "useInterval";
	/**
	 * Unlike the entries around it, this is a long value, zero, rather than a key name.
	 */
	public static final long USE_INTERVAL_DFV = 0;
    
	public static final String HAS_USED_NEW_FEATURE = "hasUsedNewFeature";

	public static final String AD_LAUNCH_CACHE = "ad_launch_cache";

	// 调研问卷的URL
	public static final String QUESTIONNAIRE_URL = "questionnaire_url";
	//问卷是否已关闭
	public static final String QUESTIONNAIRE_CLOSED = "questionnaire_closed";
}
