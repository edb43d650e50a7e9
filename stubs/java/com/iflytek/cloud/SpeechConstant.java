/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the parameter names that the app sets.
 */
package com.iflytek.cloud;

public class SpeechConstant {

    public static final String APPID = "appid";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String RESULT_TYPE = "result_type";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
