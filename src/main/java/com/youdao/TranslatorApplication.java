/*
 * The process-wide Application. onCreate publishes the instance for getInstance, then initialises
 * the shared helpers in order, keeps a Dao, and starts push when the preference allows it. It also
 * listens to its own preference changes, so switching the push preference registers and starts
 * push or stops it while the app runs. The static isFirstTime keeps one-shot flags in default
 * shared preferences.
 */
package com.youdao;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.youdao.common.DeviceUtils;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.ydk.TranslatorCookieManager;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.db.Dao;
import com.youdao.translator.push.PushManager;
import com.youdao.ydinternet.VolleyManager;

public class TranslatorApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "TranslatorApplication";
  
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static TranslatorApplication instance = null;
	
	private PreferenceSetting ps = null;

	private Dao mSQLiteDao = null;

	public static TranslatorApplication getInstance() {
		return instance;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		DeviceUtils.init(this);
		// Before anything loads LoginConsts, which reads the account server once.
		YDAccountShareConfig.init(this);
		Env.init(this);
		Stats.init(this);
		ps = PreferenceSetting.getInstance();
		TranslatorCookieManager.init(this);
		LanguageSelectData.getInstance().initLangVar(getResources());
		VolleyManager.init(this);
		Utils.initTranslatorManager(this);
		// Registered before the push check below, so later changes to the push key reach
		// onSharedPreferenceChanged.
		ps.registerOnSharedPreferenceChangeListener(this);
		
        mSQLiteDao = new Dao(this);
		// At launch push starts only when the stored preference is true; otherwise nothing is
		// started here.
		if (ps.getBoolean(PreferenceSetting.PUSH_RECOMMENDATION_KEY)) {
			PushManager.registerPush(this);
			PushManager.startService(this);
		}
	}

	/**
	 * While mSQLiteDao is null, before onCreate or after closeSQLiteDao, each call builds a new
	 * Dao that is not stored.
	 */
	public Dao getSQLiteDao() {
        return mSQLiteDao == null ? new Dao(this) : mSQLiteDao;
	}

    public void closeSQLiteDao() {
        // Clearing the field makes later getSQLiteDao calls fall back to building a Dao.
        if (mSQLiteDao != null) {
            mSQLiteDao.closeDB(); 
            mSQLiteDao = null;
        }
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Returns whether the given event happens for the first time, and marks it as seen.
	 */
	public static boolean isFirstTime(String event, Context context) {
		// Missing keys default to true. commit writes at once, so the first call for "guide"
		// returns true and every later call returns false.
		boolean isFirst = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(event, true);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(event, false).commit();
		return isFirst;
	}
	 
	public String getVersionName() {
		try {
			PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(
									getApplicationContext().getPackageName(), 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback used when the package manager cannot find this package.
			return "1.0.0";
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("clipboard_word_query".equals(key)) {
			Boolean newValue = sharedPreferences.getBoolean(key, false);
			if (newValue) {
			}
		} else if (PreferenceSetting.PUSH_RECOMMENDATION_KEY.equals(key)) {
			// true registers and starts the push service, and false stops it. Each change of the
			// key triggers one call.
			if (sharedPreferences.getBoolean(key, true)) {
				PushManager.registerPush(this);
				PushManager.startService(this);
			} else {
				PushManager.stopService(this);
			}
		}
	}
}
