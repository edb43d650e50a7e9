/*
 * Capture binder with no behaviour of its own: it passes every constructor argument to
 * CaptureFunctionBinder, so it captures on click and keeps isTextTrans false.
 */
package com.youdao.translator.camera.func;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.youdao.translator.camera.PreviewManager;

/**
 * Function Binder for providing Emotion Service
 */
public class EmotionFunctionBinder extends CaptureFunctionBinder {

    /**
     * Constructor.
     */
    public EmotionFunctionBinder(int uniqueToken, Handler handler, View view, PreviewManager previewManager,
                                 Context context) {
        super(uniqueToken, handler, view, previewManager, context);
    }
}
