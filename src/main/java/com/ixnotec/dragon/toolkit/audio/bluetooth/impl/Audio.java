package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.media.AudioManager;
import android.media.MediaRecorder;

/*
 * Container for static audio-source- and audio-stream-constants used by the Bluetooth implementations.
 */
public class Audio {
    /*
     * The default audioSource is VOICE_RECOGNITION, obtained by reflection, or 0 if it is not available.
     */
    public static final int DEFAULT_AUDIO_SOURCE;

    /*
     * DEFAULT_AUDIO_STREAM is MUSIC if the platform uses the music stream for bluetooth, VOICE_CALL otherwise.
     */
    public static int DEFAULT_AUDIO_STREAM;
    /*
     * BLUETOOTH_STREAM is the Bluetooth SCO audio stream, obtained by reflection.
     */
    public static final int BLUETOOTH_STREAM;

    public static final int MUSIC_STREAM;
    public static final int VOICE_CALL_STREAM;

    static {
        Reflection r = new Reflection();
        // A null result means the platform lacks this field, in which case 0 is used.
        Integer integerValue = (Integer) r.getFieldValue(MediaRecorder.AudioSource.class, "VOICE_RECOGNITION");
        DEFAULT_AUDIO_SOURCE = integerValue == null ? 0 : integerValue;

        DEFAULT_AUDIO_STREAM = AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH ? AudioManager.STREAM_MUSIC
                : AudioManager.STREAM_VOICE_CALL;

        // Cast directly from the reflected value, so a missing field fails class initialization
        // with a NullPointerException.
        BLUETOOTH_STREAM = (Integer) r.getFieldValue(AudioManager.class, "STREAM_BLUETOOTH_SCO");

        MUSIC_STREAM = AudioManager.STREAM_MUSIC;
        VOICE_CALL_STREAM = AudioManager.STREAM_VOICE_CALL;
    }
}
