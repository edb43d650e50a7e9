/*
 * Read-only pairing of a voice, a sample frequency in kHz and a model string, built from native
 * model listings once the voice and language have been checked.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

public final class VocalizerModelInfo {

    public final VocalizerVoice voice;
    public final int frequencyKhz;
    public final String model;

    VocalizerModelInfo(VocalizerVoice voice, int freqKhz, String model) {
        this.voice = voice;
        this.frequencyKhz = freqKhz;
        this.model = model;
    }

    @Override
    public String toString() {
        return voice.toString() + ", " + frequencyKhz + "KHz, " + model;
    }

}
