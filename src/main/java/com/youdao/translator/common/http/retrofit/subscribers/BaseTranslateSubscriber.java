/*
 * Stamps the requested text onto each translation result as its query before the listener sees it.
 * Errors are only printed, because no context is passed on.
 */
package com.youdao.translator.common.http.retrofit.subscribers;

import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.listeners.SubscriberOnNextListener;

/**
 * Receives a sentence translation and records the text it was asked for.
 */
public class BaseTranslateSubscriber extends BaseProgressSubscriber<TranslateAResult> {

    private String mText;

    public BaseTranslateSubscriber(SubscriberOnNextListener<TranslateAResult> listener, String text) {
        // The null context means a failed translation is never shown as a toast.
        super(listener, null);
        this.mText = text;
    }

    @Override
    public void onNext(TranslateAResult result) {
        // Sets the query on the result object itself before passing it on.
        result.setQuery(mText);
        super.onNext(result);
    }
}
