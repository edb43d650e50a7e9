/*
 * Shared string constants: three toast position values and the names of five events for network
 * status, voice playback and recording, playback progress and orientation changes, plus a debug
 * flag fixed to true.
 */
package com.youdao.jssdk.common.consts;

public class YDKConsts {
    public final static String TOAST_MIDDLE = "middle";
    public final static String TOAST_BOTTOM = "bottom";
    public final static String TOAST_TOP    = "top";
    public final static String ON_NET_STATUS_CHANGE  = "onNetStatusChange";
    public final static String ON_VOICE_PLAY_END     = "onVoicePlayEnd";
    public final static String ON_VOICE_RECORD_END   = "onVoiceRecordEnd";
    public static final String ON_VOICE_PLAY_PROGRESS = "onVoicePlayProgress";
    public final static String ON_ORIENTATION_CHANGE = "onOrientationChange";
    ////////////// consts //////////////
    public final static boolean IS_DEBUG_MODE = true;
}
