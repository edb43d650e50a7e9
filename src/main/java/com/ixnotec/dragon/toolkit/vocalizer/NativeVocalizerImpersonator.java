/*
 * Implements NativeVocalizer without any engine: init always reports 16000 Hz 16-bit PCM, every
 * boolean method returns true, and speak never calls its listener, so no audio is produced.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

class NativeVocalizerImpersonator implements NativeVocalizer {

    NativeVocalizerImpersonator() {}

    @Override
    public AudioType init(String language, String voice, int freqKhz, int gender) {
        return new AudioType(AudioType.Encoding.PCM_16, 16000);
    }

    @Override
    public boolean speak(String text, boolean isSsml, int speed, int pitch, int volume, int msPerChunk,
            NativeVocalizer.SpeakListener listener) {
        return true;
    }

    @Override
    public void cancel() {}


    @Override
    public void destroy() {}


    @Override
    public boolean loadResource(String fileName, String resMime) {
        return true;
    }

    @Override
    public void releaseResource(String fileName) {}

    @Override
    public void enableVocalizerVerboseLogging(boolean enable) {}

    @Override
    public boolean listAvailableModels(List<VocalizerModelJni> models) {
        // Leaves models unchanged, so the caller gets back exactly the list it passed in.
        return true;
    }

}
