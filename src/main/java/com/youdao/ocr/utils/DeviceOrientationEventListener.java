/*
 * Maps raw sensor degrees to four orientation codes and calls the listener only when the code
 * changes. onOrientationChanged rounds to the nearest quarter turn and keeps the last code in
 * mOrientation. It passes the old and new codes with isForce false.
 */
package com.youdao.ocr.utils;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's degrees into the four device orientations (1 up, 2 right, 3 down, 4 left) and
 * reports only the changes.
 */
public class DeviceOrientationEventListener extends OrientationEventListener {
    public static final int ORIENTATION_UP = 1;
    public static final int ORIENTATION_RIGHT = 2;
    public static final int ORIENTATION_DOWN = 3;
    public static final int ORIENTATION_LEFT = 4;

    public interface OnDeviceOrientationChangedListener {
        void onDeviceOrientationChanged(int oldOri, int currOri, boolean isForce);
    }

    private OnDeviceOrientationChangedListener mListener;
    /**
     * Starts at up, so a first reading of up raises no event.
     */
    private int mOrientation = ORIENTATION_UP;

    public DeviceOrientationEventListener(Context context) {
        super(context);
    }

    public void setOnDeviceOrientationChangedListener(OnDeviceOrientationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Readings taken with the device nearly flat are skipped and leave the stored code alone.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // nearest quarter turn: 0 up, 90 right, 180 down, 270 left
        int current = ((degrees + 45) / 90) % 4 + 1;
        // 300 degrees gives 345/90 = 3, then 3%4+1 = 4, left. 340 degrees gives 385/90 = 4, then
        // 4%4+1 = 1, up.
        if (current != mOrientation) {
            int old = mOrientation;
            mOrientation = current;
            if (mListener != null) {
                mListener.onDeviceOrientationChanged(old, current, false);
            }
        }
    }
}
