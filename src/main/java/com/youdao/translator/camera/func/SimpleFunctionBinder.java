/*
 * Copies the token, handler, view and preview manager into the inherited fields and leaves attach
 * and detach as no-ops; OCRFunctionBinder calls both before doing its own work.
 */
package com.youdao.translator.camera.func;

import android.os.Handler;
import android.view.View;

import com.youdao.translator.camera.PreviewManager;

public class SimpleFunctionBinder extends FunctionBinder {
    public SimpleFunctionBinder(int uniqueToken, Handler handler, View view, PreviewManager previewManager) {
        mUniqueToken = uniqueToken;
        mHandler = handler;
        mView = view;
        mPreviewManager = previewManager;
    }

    @Override
    public void attachFunction() {

    }

    @Override
    public void detachFunction() {

    }
}
