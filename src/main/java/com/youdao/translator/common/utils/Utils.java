/*
 * Static helpers for an Android translator app: they show or hide the soft keyboard, turn the
 * language pair held in LanguageSelectData into a stored selection and support checks, convert dp
 * and sp to pixels, build URLs, flatten JSON, give dates and sequence numbers, and re-initialise
 * the voice translator or relaunch the app. The language helpers index parallel arrays by a
 * language's position in SUPPORT_ARRAY, with two slots for each position after the first.
 */
package com.youdao.translator.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.common.constant.Constant;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.ydvoicetranslator.TranslatorManager;
import com.youdao.ydvoicetranslator.model.VoiceTransConfig;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {

	// 检测输入法软键盘，如已激活则隐藏
	public static void checkSoftInput(Activity context) {
		// A null activity is ignored.
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token is taken from the focused view, so the keyboard is hidden only when
			// some view has focus.
			if (imm.isActive() && context.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(context.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	
	
	/**
	 * 调起或者隐藏软键盘
	 * 
	 * @param context
	 * 			上下文
	 * @param view
	 * 			相关View
	 * @param isShowInputMethod
	 * 			是否显示键盘，true则显示，false则隐藏
	 */
	public static void inputMethodToggle(Context context, View view,
			boolean isShowInputMethod) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (isShowInputMethod) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	
	
	/**
	 * 存储选择的语言
	 */
	public static void storeSelectedLang() {
		// getInstance's result is discarded; the pair is read through the static getters.
		LanguageSelectData.getInstance();
		String transLangFrom = LanguageSelectData.getTransLangFrom();
		LanguageSelectData.getInstance();
		String transLangTo = LanguageSelectData.getTransLangTo();
		// When the source is SUPPORT_ARRAY[0], the language to store is the target; otherwise it
		// is the source.
		boolean isChineseToOther = transLangFrom.equals(LanguageSelectData.SUPPORT_ARRAY[0]);
		String lang = isChineseToOther ? transLangTo : transLangFrom;
		// selectIndex stays -1 when lang is not in SUPPORT_ARRAY, and then nothing is stored.
		int selectIndex = -1, index;
		for (int i = 0; i < LanguageSelectData.SUPPORT_ARRAY.length; i++) {
			if (lang.equals(LanguageSelectData.SUPPORT_ARRAY[i])) {
				selectIndex = i;
				break ;
			}
		}
			
		if (selectIndex != -1) {
			// Each position after the first has two slots, one for each direction: a language at
			// position 3 gives index 4 as the target or 5 as the source, and SELECT_ARRAY[5] or
			// [6] is stored.
			index = selectIndex - 1;
			index = index * 2;
			if (!isChineseToOther) {
				index ++;;
			}
			LanguageSelectData.getInstance().setCurSelect(LanguageSelectData.SELECT_ARRAY[index+1]);
		}
	}
	
	// 是否是有道的翻译
	public static boolean isYDServiceSupport() {
		LanguageSelectData.getInstance();
		String transLangFrom = LanguageSelectData.getTransLangFrom();
		LanguageSelectData.getInstance();
		String transLangTo = LanguageSelectData.getTransLangTo();
		// Both sides of the pair must pass.
		return isYDServiceContains(transLangFrom) && isYDServiceContains(transLangTo);
	}
	
	/** 是否是有道的翻译 */
	public static boolean isYDServiceContains(String lang) {
		// SELECT_ARRAY[0] is accepted as well as every SUPPORT_ARRAY entry.
		if (LanguageSelectData.SELECT_ARRAY[0].equals(lang)) { return true; }
		for (String mLang : LanguageSelectData.SUPPORT_ARRAY) {
			if (mLang.equals(lang)) { return true; }
		}
		return false;
	}
	
	/** 是否支持有道的离线包 */
	public static boolean isYDDownloadSupport(String lang) {
		// Only the first five SUPPORT_ARRAY entries count, so the array needs at least five.
		for (int i = 0; i < 5; i++) {
			if (LanguageSelectData.SUPPORT_ARRAY[i].equals(lang)) { 
				return true; }
		}
		return false;
	}
	
	public static boolean isLocalServiceSupport(String lang) {
		// SUPPORT_ARRAY[1] is checked by scanning storage; any other language is looked up at
		// (position - 1) * 2 in TRANS_PKG_EXIST_ARRAY, so position 3 reads slot 4.
		if (LanguageSelectData.SUPPORT_ARRAY[1].equals(lang)) {
			return isLocalServiceSupportEC();
		} else {
			int index = -1;
			for (int i = 0; i < LanguageSelectData.SUPPORT_ARRAY.length; i++) {
				if (lang.equals(LanguageSelectData.SUPPORT_ARRAY[i])) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				index = index - 1;
				index = index * 2;
				if (TransEngine.TRANS_PKG_EXIST_ARRAY[index])
					return true;
			}
			return false;
		}
	}
	
	public static boolean isLocalServiceSupportEC() {
		// Support needs subdirectories named c2e and e2c under this external-storage folder; plain
		// files with those names are skipped.
		File transDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Youdao/Translator/transdata/data/");
		if (!transDir.exists() || !transDir.isDirectory())
			return false;
		File dataFile;
		File[] transFiles = transDir.listFiles();
		// listFiles returns null on an I/O error, which counts as unsupported.
		if (transFiles == null)
			return false;
		int transTypeNum = 0;
		for (File tmp : transFiles) {
			if (tmp.isDirectory()) {
				dataFile = tmp;
			} else
				continue;
			String fileName = dataFile.getName();
			if (fileName.equals("c2e") || fileName.equals("e2c")) {
					transTypeNum ++;
				}
			// Names within one directory are unique, so a count of 2 means both were found, and
			// the scan stops there.
			if (transTypeNum == 2)
				return true;
			}
		return false;
	}

	public static int getStatusBarHeight(Context context) {  
		int result = 0;  
		// The status-bar dimension is looked up by name in the platform package; an id of 0 means
		// not found and the result stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height",   
		    "dimen", "android");  
		if (resourceId > 0) {  
		    result = context.getResources().getDimensionPixelSize(resourceId);  
		}  
		return result;  
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5, truncated to 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		// scaledDensity includes the user's font-size setting, unlike density.
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * Shared by every caller; incrementAndGet gives concurrent callers distinct values, starting
	 * at 1.
	 */
	private static final AtomicInteger sSequence = new AtomicInteger();

	/** A number not handed out before in this process. */
	public static int generateSequence() {
		return sSequence.incrementAndGet();
	}

	/** The url with the parameters appended as an encoded query. */
	public static String getUrl(String url, Map<String, String> params) {
		// A null or empty map returns url unchanged.
		if (params == null || params.isEmpty()) {
			return url;
		}
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// appendQueryParameter encodes each key and value and keeps any query already in url.
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().toString();
	}

	/** The top-level members of a JSON object, as text. */
	public static Map<String, String> parseJson2Map(JSONObject jsonObject) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString gives nested objects and arrays as their JSON text.
			map.put(key, jsonObject.optString(key));
		}
		return map;
	}

	/** Accounts from a partner sign-in carry the partner's name after the '@' of the user id. */
	public static boolean isQQLogin(String userId) {
		// A null id is false.
		return userId != null && userId.endsWith("@qq");
	}

	public static boolean isSinaLogin(String userId) {
		return userId != null && userId.endsWith("@tsina");
	}

	/** Today as yyyyMMdd, e.g. 20160321. */
	public static int getCurDateByInt() {
		// Locale.US keeps the formatted digits ASCII, so parseInt can read them.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	/** Now, in milliseconds. */
	public static long getNowTimestamp() {
		return System.currentTimeMillis();
	}

	/** Sets the voice translator up again, so that its speech reads the current speed setting. */
	public static void initTranslatorManager(Context context) {
		// The config is rebuilt whole and passed to init, so each call replaces the previous
		// setup.
		VoiceTransConfig config = new VoiceTransConfig();
		config.setContext(context.getApplicationContext());
		config.setXunfeiAppId(Constant.XUNFEI_APPID);
		// The rate is appended as raw text to the existing TTS URL, doubled: a setting of 3
		// appends rate=6.
		config.setTtsUrl(config.getTtsUrl() + "rate=" + PreferenceSetting.getInstance().getVolumeRate() * 2);
		config.setCommonInfo(Env.agent().getCommonInfo());
		TranslatorManager.init(config);
	}

	/** Starts the app again from its launcher screen. */
	public static void restartApp(Activity activity) {
		// With no launch intent nothing starts, but the activity still finishes.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (intent != null) {
			// NEW_TASK lets the launch start a task, and CLEAR_TOP removes activities above an
			// existing launcher instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		activity.finish();
	}

	/** The height of the action bar of the theme, in pixels. */
	public static int getActionBarSize(Context context) {
		android.util.TypedValue value = new android.util.TypedValue();
		// If the theme lacks actionBarSize the result is 0; otherwise the dimension is converted
		// with the display metrics.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return android.util.TypedValue.complexToDimensionPixelSize(value.data,
					context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
