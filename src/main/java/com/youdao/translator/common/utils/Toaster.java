/*
 * Shows short or long Android toasts from either a string resource id or literal text, optionally
 * centred on screen. The overloads without a Context use TranslatorApplication.getInstance() as
 * the context. Only the String overloads of toast and toastCenter skip null or empty text; all
 * others pass their input straight to Toast.makeText.
 */
package com.youdao.translator.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.youdao.TranslatorApplication;

public class Toaster {

    public static void toast(int resId) {
        toast(TranslatorApplication.getInstance(), resId);
    }

    public static void toast(String str) {
        toast(TranslatorApplication.getInstance(), str);
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String str) {
        if (!TextUtils.isEmpty(str)) {
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toast(Context context, String content, int duration) {
        // The toast is created short, and setDuration then replaces that with duration, which
        // Toast expects to be LENGTH_SHORT or LENGTH_LONG.
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.setDuration(duration);
        toast.show();
    }

    public static void toastCenter(Context context, String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void toastCenter(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void toastLong(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_LONG).show();
    }

    public static void toastLong(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }
}
