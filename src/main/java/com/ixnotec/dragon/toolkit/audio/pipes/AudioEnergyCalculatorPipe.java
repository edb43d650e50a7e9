package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;

/**
 * Passes 16-bit audio through unchanged and reports the energy of each chunk, in dB, to its
 * listener.
 */
public class AudioEnergyCalculatorPipe extends SimplePipe<AudioChunk> {

    /** Chunks louder than this (dB over one sample unit) count as speech. */
    static final float SPEECH_ENERGY_DB = 50f;

    private final AudioEnergyListener _listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        super(null);
        _listener = listener;
    }

    /**
     * Mean-square energy of the samples in dB; 0 for silence or an empty chunk.
     */
    static float energyDb(short[] samples) {
        if (samples == null || samples.length == 0) {
            return 0f;
        }
        double sum = 0;
        for (short s : samples) {
            // Squaring in double avoids int overflow of the running sum over long chunks.
            sum += (double) s * s;
        }
        double mean = sum / samples.length;
        // A mean square of 1 or less reports 0, so the level is never negative. A constant sample
        // of 32767 gives about 90.3 dB.
        return mean <= 1 ? 0f : (float) (10 * Math.log10(mean));
    }

    @Override
    protected AudioChunk processChunk(AudioChunk chunk) {
        // Encoded chunks carry no samples and pass through without a report.
        if (_listener != null && chunk.audioShorts != null) {
            float level = energyDb(chunk.audioShorts);
            _listener.onEnergyLevelAvailable(level, level > SPEECH_ENERGY_DB);
        }
        return chunk;
    }
}
