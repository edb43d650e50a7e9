package com.youdao.translator.common.http.retrofit.subscribers;

import android.content.Context;
import android.widget.Toast;

import com.youdao.translator.listeners.SubscriberOnNextListener;

/**
 * Receives one HTTP answer on the main thread: onNext hands it to the listener, onError tells the
 * user when a context was given.
 */
public class BaseProgressSubscriber<T> {

    private SubscriberOnNextListener<T> mListener;
    /**
     * May be null; errors are then printed only.
     */
    private Context mContext;

    public BaseProgressSubscriber(SubscriberOnNextListener<T> listener, Context context) {
        this.mListener = listener;
        this.mContext = context;
    }

    public void onNext(T t) {
        // With no listener the answer is dropped.
        if (mListener != null) {
            mListener.onNext(t);
        }
    }

    public void onError(Throwable e) {
        e.printStackTrace();
        // Shown only when the error has a message, such as HttpManager's "HTTP 500". HttpManager
        // calls this on the main thread, where the toast is shown.
        if (mContext != null && e.getMessage() != null) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
