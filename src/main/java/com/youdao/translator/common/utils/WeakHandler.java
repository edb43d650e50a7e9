package com.youdao.translator.common.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its owner weakly and hands messages on only while the owner is alive.
 */
public abstract class WeakHandler<T> extends Handler {

    /**
     * Weak, so messages still queued do not keep the owner from being collected.
     */
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the owner is collected are dropped without notice.
        if (mOwner.get() != null) {
            handleWeakMessage(msg);
        }
    }

    public abstract void handleWeakMessage(Message msg);
}
