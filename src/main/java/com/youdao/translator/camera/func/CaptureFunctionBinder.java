/*
 * Turns a camera function button into a capture trigger: each click asks the preview manager for
 * an asynchronous capture, and the picture bytes are decoded into a Bitmap and passed to the
 * OnCaptureListener. setOnCaptureListener must be called first, because clicks do nothing while no
 * listener is set and that call also builds the PictureCallback used for the capture. Attaching
 * wires up the click handler and button background, and detaching removes the click handler.
 * isTextTrans supplies the flag passed with each capture request.
 */
package com.youdao.translator.camera.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.youdao.translator.R;
import com.youdao.translator.camera.OnCaptureListener;
import com.youdao.translator.camera.PreviewManager;

/**
 * Function Binder that captures a picture from the camera preview and delivers it as a Bitmap.
 */
@SuppressWarnings("All")
public class CaptureFunctionBinder extends SimpleFunctionBinder {
    private OnCaptureListener mOnCaptureListener;

    private Camera.PictureCallback mOnCaptureDecorListener;

    private Context mContext;

    private View.OnClickListener mOnClickListener;

    /**
     * Constructor
     */
    public CaptureFunctionBinder(int uniqueToken, Handler handler, View view,
                                 PreviewManager previewManager, Context context) {
        super(uniqueToken, handler, view, previewManager);

        mContext = context.getApplicationContext();
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnCaptureListener) {
                    // mOnCaptureDecorListener is never null here, since setOnCaptureListener
                    // assigns it together with mOnCaptureListener.
                    mPreviewManager.captureImageAsync(mOnCaptureDecorListener, isTextTrans());
                }
            }
        };
    }

    /**
     * Deliver the captured bitmap to outside.
     */
    public void setOnCaptureListener(OnCaptureListener listener) {
        mOnCaptureListener = listener;
        mOnCaptureDecorListener = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (data != null) {
                    // decodeByteArray returns null for bytes it cannot decode, and that null is
                    // still passed to the listener.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    mOnCaptureListener.onCapture(bitmap);
                }
            }
        };
    }

    @Override
    public void attachFunction() {
        super.attachFunction();
        if (mView != null) {
            getFunctionView().setOnClickListener(mOnClickListener);
            // Detaching does not reset this background.
            mView.setBackgroundResource(R.drawable.btn_camera_selector);
        }
    }

    @Override
    public void detachFunction() {
        super.detachFunction();
        if (mView != null) {
            getFunctionView().setOnClickListener(null);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void callCaptureMethod(Bitmap bitmap) {

    }

    public void callCaptureMethod(Uri bitmapUri) {

    }

    /**
     * Delivers bytes that did not come from a camera capture; does nothing if there is no listener
     * or the bytes are null.
     */
    public void callCaptureMethod(byte[] bitmapBytes) {
        if (null != mOnCaptureListener && bitmapBytes != null) {
            mOnCaptureListener.onCapture(BitmapFactory.decodeByteArray(bitmapBytes,
                    0, bitmapBytes.length));
        }
    }

    public void callCaptureMethod(String bitmapFile) {

    }

    /**
     * Returns false here; subclasses can override it to change the flag sent with each capture
     * request.
     */
    protected boolean isTextTrans(){
        return false;
    }
}
