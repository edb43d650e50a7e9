/*
 * Holds a language pair and a listener, and forwards non-blank text requests to dispatchTranslate,
 * which returns null here and is protected so a subclass can supply an AbsTranslator.
 */
package com.youdao.translator.model;

import android.content.Context;
import android.support.annotation.NonNull;

public class TextTranslator {

    private Context mContext;

    private String mLangFrom;
    private String mLangTo;

    private TranslateListener mListener;

    private static TextTranslator mTranslator;

    private TextTranslator(Context context) {
        // Keeps the application context, so no Activity is retained.
        mContext = context.getApplicationContext();
    }

    public static TextTranslator newInstance(@NonNull Context context) {
        return new TextTranslator(context);
    }

    public void setTranslateListener(@NonNull TranslateListener listener) {
        mListener = listener;
    }

    public void setTransLang(String from, String to) {
        mLangFrom = from;
        mLangTo = to;
    }

    public void translate(String text) {
        // Null, empty or whitespace-only text does nothing; otherwise only the stored language
        // pair reaches dispatchTranslate, not the text itself.
        if (null != text && text.trim().length() > 0) {
            dispatchTranslate(mLangFrom, mLangTo);
        }
    }

    public void translate(String text, String langFrom, String langTo) {
        // Overwrites the stored pair, so later single-argument calls reuse these languages.
        setTransLang(langFrom, langTo);
        translate(text);
    }

    protected AbsTranslator dispatchTranslate(String langFrom, String langTo) {
        return null;
    }

    public interface TranslateListener {
        void onPreTranslate();

        void onSuccess();

        void onError(String msg);

        String tag();
    }

    public static abstract class AbsTranslator {

        public AbsTranslator() {

        }

        public abstract String[] getSupportLanguages();

    }

}
