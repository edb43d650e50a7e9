package com.ixnotec.dragon.toolkit.audio;

/**
 * Receives the start and end of speech found in an audio stream.
 */
public interface SpeechDetectionListener {

    /**
     * EndPointerPipe calls this at most once, always before onEndOfSpeech.
     */
    void onStartOfSpeech();

    void onEndOfSpeech();
}
