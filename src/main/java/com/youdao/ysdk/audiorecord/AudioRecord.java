package com.youdao.ysdk.audiorecord;

/**
 * Events of an AudioRecorder.
 */
public class AudioRecord {
    /**
     * The recording reached its maximum time and stopped taking sound.
     */
    public static final int INFO_MAX_DURATION_REACHED = 800;

    /**
     * For INFO_MAX_DURATION_REACHED, the code is the maximum time in milliseconds.
     */
    public interface OnInfoListener {
        void onInfo(int info, int code);
    }
}
