/*
 * A capture binder that reports itself as text translation through isTextTrans and installs a
 * capture listener that does nothing with the captured bitmap; everything else comes from
 * CaptureFunctionBinder.
 */
package com.youdao.translator.camera.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.youdao.translator.camera.OnCaptureListener;
import com.youdao.translator.camera.PreviewManager;

public class TextFunctionBinder extends CaptureFunctionBinder {
    public TextFunctionBinder(int uniqueToken, Handler handler, View view, PreviewManager previewManager, Context context) {
        super(uniqueToken, handler, view, previewManager, context);

        setOnCaptureListener(new OnCaptureListener() {
            @Override
            public void onCapture(Bitmap bitmap) {

            }
        });
    }

    @Override
    protected boolean isTextTrans() {
        return true;
    }
}
