package com.youdao.translator.camera;

import android.graphics.Bitmap;

/**
 * Listener that listening if Manager has a captured Bitmap
 */
public interface OnCaptureListener {
    /**
     * Receives the decoded bitmap of a captured picture.
     */
    public void onCapture(Bitmap bitmap);
}
