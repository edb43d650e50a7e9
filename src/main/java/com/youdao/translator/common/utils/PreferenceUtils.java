/*
 * Provides static typed get/put access to the application's default `SharedPreferences`, plus
 * remove and contains. Each call looks up the preferences through the `TranslatorApplication`
 * instance, so that instance must exist before any method runs. Every method is synchronized on
 * the class, which serializes calls made through this helper.
 */
package com.youdao.translator.common.utils;

import android.preference.PreferenceManager;

import com.youdao.TranslatorApplication;

public class PreferenceUtils {

    /**
     * Returns `defValue` when the key is absent; a stored value of a different type makes
     * `SharedPreferences` throw `ClassCastException`.
     */
    public static synchronized int getInt(final String key, final int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).getInt(key,  defValue);
    }

    public static synchronized void putInt(final String key, final int value) {
        // `apply()` updates the in-memory value at once and writes to disk in the background, so a
        // following `getInt` sees the new value.
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().putInt(key, value).apply();
    }

    public static synchronized float getFloat(final String key, final float defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).getFloat(key, defValue);
    }

    public static synchronized void putFloat(final String key, final float value) {
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().putFloat(key, value).apply();
    }

    /**
     * A null `defValue` is returned as null when the key is missing.
     */
    public static synchronized String getString(final String key, final String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).getString(key, defValue);
    }

    public static synchronized void putString(final String key, final String value) {
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().putString(key, value).apply();
    }

    public static synchronized long getLong(final String key, final long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).getLong(key, defValue);
    }

    public static synchronized void putLong(final String key, final long value) {
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().putLong(key, value).apply();
    }

    public static synchronized boolean getBoolean(final String key, final boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).getBoolean(key, defValue);

    }

    public static synchronized void putBoolean(final String key, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().putBoolean(key, value).apply();
    }

    public static synchronized void remove(final String key) {
        // Removing a missing key has no effect, and `contains` returns false afterwards either
        // way.
        PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).edit().remove(key).apply();
    }

    public static synchronized boolean contains(final String key) {
        // This reports presence regardless of the stored type, so it can be true even when a typed
        // getter would throw for that key.
        return PreferenceManager.getDefaultSharedPreferences(TranslatorApplication.getInstance()).contains(key);
    }


}
