/*
 * Immutable holder of audio measurements fixed at construction. createAudioInfo copies six of them
 * into a fresh NVSLAudioInfo on each call. The end-of-audio flag is not copied; it is exposed as a
 * package-visible field instead.
 */
package com.ixnotec.dragon.toolkit.nvsl;

class AudioInfoJni {

    private final float _processedAudio ;
    private final float _processedSpeech ;
    private final float _totalAudioDuration ;
    private final float _speechLevel ; 
    private final float _saturationLevel ;
    private final float _snr ;
    /**
     * This is the one value createAudioInfo leaves out, so code that needs it reads this field
     * directly.
     */
    final boolean isAudioEnded ;

    AudioInfoJni(float processedAudio, float processedSpeech,
            float totalAudioDuratioin, float speechLevel, float saturationLevel,
            float snr, boolean isAudioEnded) {
        super();
        this._processedAudio = processedAudio;
        this._processedSpeech = processedSpeech;
        this._totalAudioDuration = totalAudioDuratioin;
        this._speechLevel = speechLevel;
        this._saturationLevel = saturationLevel;
        this._snr = snr;
        this.isAudioEnded = isAudioEnded ;
    }

    /**
     * Each call builds a new NVSLAudioInfo, so changing a returned object never affects this
     * holder or earlier copies.
     */
    NVSLAudioInfo createAudioInfo() {
        NVSLAudioInfo audioInfo = new NVSLAudioInfo();
        audioInfo.processedAudio = _processedAudio;
        audioInfo.processedSpeech = _processedSpeech;
        audioInfo.totalAudioDuration = _totalAudioDuration;
        audioInfo.speechLevel = _speechLevel;
        audioInfo.saturationLevel = _saturationLevel;
        audioInfo.snr = _snr;
        return audioInfo;
    }
}
