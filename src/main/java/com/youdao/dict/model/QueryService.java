/*
 * Translates text and reports the result once through a QueryCallback on the main thread. For one
 * language pair in either direction, and text made only of ASCII letters, the local dictionary is
 * queried in the background. An empty answer, or any other input, goes to queryTranslateA. That
 * method uses the online service when the network is up, otherwise the offline TransEngine for
 * supported pairs, otherwise an error string. The branches that produce a result here end in
 * handleResult, which fills the QueryResult and posts the callback.
 */
package com.youdao.dict.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.youdao.dict.queryserver.QueryServerManager;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.http.retrofit.subscribers.BaseTranslateSubscriber;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.listeners.SubscriberOnNextListener;

public class QueryService {
    private Context mContext;
    private QueryResult mResult;
    private QueryCallback mCallback;
    /**
     * Set by the first execQueryWord call and never reset, so each instance runs at most one query
     * itself.
     */
    private boolean mStarted;

    /**
     * Returns a new instance on every call, so callers share no query state.
     */
    public static QueryService getInstance(Context context) {
        return new QueryService(context);
    }

    private QueryService(Context context) {
        mContext = context;
    }

    public void execQueryWord(final String text, final String srcLang, final String dstLang, final QueryCallback callback) {
        // A later query runs on its own instance, so an earlier one keeps its own result and callback.
        if (mStarted) {
            new QueryService(mContext).execQueryWord(text, srcLang, dstLang, callback);
            return;
        }
        mStarted = true;
        boolean supportDict = false;
        // Only the LANGUAGE_NAME entries at indices 11 and 5, in either order, try the local
        // dictionary first.
        if (srcLang.equals(LanguageSelectData.LANGUAGE_NAME[11]) && dstLang.equals(LanguageSelectData.LANGUAGE_NAME[5]))
            supportDict = true;
        else if (srcLang.equals(LanguageSelectData.LANGUAGE_NAME[5]) && dstLang.equals(LanguageSelectData.LANGUAGE_NAME[11]))
            supportDict = true;

        // set up result and callback first, a query may answer synchronously
        mResult = new QueryResult();
        mResult.srcText = text;
        mResult.srcLang = srcLang;
        mResult.dstLang = dstLang;
        // mResult and mCallback are set once per instance; later calls use a new instance.
        mCallback = callback;

        // isEnglishWord returns true for empty or blank text, so such text also goes to the local
        // dictionary.
        if (supportDict && isEnglishWord(text)) {
            new AsyncTask<Void, Void, YDLocalDictEntity>() {

                @Override
                protected YDLocalDictEntity doInBackground(Void... params) {
                    return QueryServerManager.getLocalQueryServer().queryWord(text);
                }

                @Override
                protected void onPostExecute(YDLocalDictEntity result) {
                    super.onPostExecute(result);

                    // A null or empty entry falls back to the translation path, which still starts
                    // from onPostExecute on the main thread.
                    if (result != null && !result.isEmpty())
                        handleResult(result);
                    else
                        queryTranslateA(text, srcLang, dstLang);
                }
            }.execute();
        } else {
            queryTranslateA(text, srcLang, dstLang);
        }
    }

    private void queryTranslateA(final String text, final String srcLang, final String dstLang) {
        YLog.d("text : " + text + "\nsrcLang : " + srcLang + "\ndstLang : " + dstLang);
        // When online, the listener passes getTranslateResult() of the reply to handleResult. When
        // offline, unsupported pairs get the no-network message directly.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            queryTranslateA(new SubscriberOnNextListener<TranslateAResult>() {
                @Override
                public void onNext(TranslateAResult result) {
                    handleResult(result.getTranslateResult());
                }
            }, text, srcLang, dstLang);
        } else {
            if (LanguageUtils.isYDServiceSupport(srcLang, dstLang)) {
                queryFromLocal(text, srcLang, dstLang);
            } else {
                handleResult(mContext.getString(R.string.error_no_network));
            }
        }
    }

    private void queryFromLocal(final String text, final String srcLang, final String dstLang) {
        String lang = LanguageUtils.getCurSelectByLangs(srcLang, dstLang);
        // Any nonzero return from init counts as failure and is reported with the same no-network
        // message. On 0, the engine translates the text in the background.
        int ret = TransEngine.instance().init(PathUtils.transDataPath(), lang);
        if (ret == 0) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    return TransEngine.instance().trans(text);
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    handleResult(result);
                }
            }.execute();
        } else {
            handleResult(mContext.getString(R.string.error_no_network));
        }
    }

    private void queryTranslateA(SubscriberOnNextListener listener, String text, String srcLang, String dstLang) {
        // Converts the display names into the language abbreviations that the request takes.
        String from = LanguageSelectData.getInstance().getLangAbbr(srcLang);
        String to = LanguageSelectData.getInstance().getLangAbbr(dstLang);
        HttpManager.getInstance().requestTranslateA(new BaseTranslateSubscriber(listener, text),
                text, from, to, "image");
    }

    /**
     * Trims and lowercases, then accepts only a to z. An inner space, digit or accented letter
     * gives false, so " Hello " is true but "hello world" is false.
     */
    public boolean isEnglishWord(String word) {
        boolean isEn = true;
        String text = word.trim().toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 'a' || text.charAt(i) > 'z') {
                isEn = false;
                break;
            }
        }
        return isEn;
    }

    public void handleResult(final Object obj) {

        // Returns silently when this instance has not set up a result and callback.
        if (mCallback == null || mResult == null)
            return;

        // The translation is stored before posting, so the callback on the main looper sees it in
        // mResult. Its type depends on the branch: a YDLocalDictEntity, a String, or whatever
        // getTranslateResult returns.
        mResult.translation =  obj;
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                mCallback.onResult(mResult);
            }
        });
    }

    public interface QueryCallback {
         void onResult(QueryResult result);
    }

    /**
     * A non-static inner class, so each QueryResult is tied to its QueryService. Nothing in this
     * file changes state from STATE_SUCCESS, even when the result is an error message.
     */
    public class QueryResult {
        public static final int STATE_SUCCESS = 0;
        public static final int STATE_ERROR = 1;
        public static final int STATE_FAILURE = 2;

        public int state = STATE_SUCCESS;
        public String srcText;
        public String srcLang;
        public String dstLang;
        public Object translation;
    }
}
