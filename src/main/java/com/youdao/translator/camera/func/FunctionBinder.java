package com.youdao.translator.camera.func;

import android.os.Handler;
import android.view.View;

import com.youdao.translator.camera.PreviewManager;

/**
 * Base class for implementing a FunctionBinder.
 * FunctionBinder is a bridge between View and LogicalObj, which provides
 * Attach/Detach state functionality.
 */
public abstract class FunctionBinder {
    /**
     * A View that displays a Menu View.
     */
    protected View mView;

    /**
     * A convenient handler for posting delayed attach/detach operations.
     */
    protected Handler mHandler;

    /**
     * A PreviewManager instance supporting Camera preview functionality.
     */
    protected PreviewManager mPreviewManager;

    /**
     * A token for distinguishing kinds of FunctionBinder.
     */
    protected int mUniqueToken;

    /**
     * Get Handler
     */
    public Handler getFunctionHandler() {
        return mHandler;
    }

    /**
     * Get FunctionView.
     */
    public View getFunctionView() {
        return mView;
    }

    /**
     * Get a token
     */
    public int getUniqueToken() {
        return mUniqueToken;
    }

    /**
     * Attach a Function, Could be called when corresponding state is finished.
     */
    public abstract void attachFunction();

    /**
     * Detach a Function, Could be called when corresponding state is started.
     */
    public abstract void detachFunction();

    /**
     * Delay Attach by `delayMillis`; attaches at once when there is no handler.
     */
    public void attachFunctionDelayed(int delayMillis) {
        // Without a handler the delay is ignored and the call runs synchronously.
        if (null == getFunctionHandler()) {
            attachFunction();
        } else {
            getFunctionHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachFunction();
                }
            }, delayMillis);
        }
    }

    /**
     * Delay Detach by `delayMillis`; detaches at once when there is no handler.
     */
    public void detachFunctionDelayed(int delayMillis) {
        // Same fallback as attach: no handler means an immediate detach.
        if (null == getFunctionHandler()) {
            detachFunction();
        } else {
            getFunctionHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    detachFunction();
                }
            }, delayMillis);
        }
    }
}
