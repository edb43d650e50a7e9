/*
 * Holds one chunk of audio in one of two forms, never both. The first is 16-bit samples, whose
 * duration is worked out from the sample count. The second is encoded bytes, whose duration the
 * caller gives; the unused array stays null.
 */
package com.ixnotec.dragon.toolkit.audio;

/**
 * One chunk of mono audio: 16-bit samples for PCM, encoded bytes otherwise.
 */
public class AudioChunk extends AbstractAudioChunk {

    public final short[] audioShorts;
    public final byte[] audioBytes;

    public AudioChunk(AudioType audioType, short[] audio) {
        this(audioType, audio, 0);
    }

    public AudioChunk(AudioType audioType, short[] audio, long timestamp) {
        this(audioType, audio, timestamp, SpeechStatus.UNKNOWN);
    }

    public AudioChunk(AudioType audioType, short[] audio, long timestamp, SpeechStatus speechStatus) {
        // Duration comes from the sample count, for example 320 samples at 16000 Hz gives 320 *
        // 1000 / 16000 = 20 ms.
        super(audioType, audioType.getDuration(audio.length), timestamp, speechStatus);
        audioShorts = audio;
        audioBytes = null;
    }

    /**
     * An encoded chunk lasting durationMs.
     */
    public AudioChunk(AudioType audioType, byte[] audio, int durationMs) {
        // Encoded chunks always get timestamp 0 and UNKNOWN speech status.
        super(audioType, durationMs, 0, SpeechStatus.UNKNOWN);
        audioShorts = null;
        audioBytes = audio;
    }
}
