package com.ixnotec.dragon.toolkit.audio;

/**
 * Audio format: an encoding and a sampling frequency in Hz.
 */
public class AudioType {

    public enum Encoding {
        PCM_16, SPEEX, OPUS, ULAW, GSM_FR,
        AMR0, AMR1, AMR2, AMR3, AMR4, AMR5, AMR6, AMR7,
        MP3_8KBPS, MP3_16KBPS, MP3_24KBPS, MP3_32KBPS, MP3_40KBPS, MP3_48KBPS, MP3_56KBPS, MP3_64KBPS,
        MP3_80KBPS, MP3_96KBPS, MP3_112KBPS, MP3_128KBPS, MP3_144KBPS, MP3_160KBPS,
        UNKNOWN
    }

    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);
    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType SPEEX_WB = new AudioType(Encoding.SPEEX, 16000);
    public static final AudioType GSM_FR = new AudioType(Encoding.GSM_FR, 8000);
    public static final AudioType UNKNOWN = new AudioType(Encoding.UNKNOWN, 0);

    public final Encoding encoding;
    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /**
     * Bytes per sample of the raw form: 2 for 16-bit PCM, 1 otherwise.
     */
    public int getBytesPerSample() {
        // Every non-PCM encoding counts as one byte per sample here.
        return encoding == Encoding.PCM_16 ? 2 : 1;
    }

    /**
     * Duration in milliseconds of the given number of samples.
     */
    public int getDuration(long sampleCount) {
        // A frequency of 0, as in UNKNOWN, gives 0 rather than a division by zero. The long
        // arithmetic avoids overflow before the cast, and the result truncates: 330 samples at
        // 16000 Hz give 20 ms.
        return frequency == 0 ? 0 : (int) (sampleCount * 1000L / frequency);
    }

    /**
     * Number of samples in the given duration in milliseconds.
     */
    public int getSampleCount(long durationMs) {
        // 20 ms at 8000 Hz gives 160 samples. Fractions are truncated.
        return (int) (durationMs * frequency / 1000L);
    }

    @Override
    public boolean equals(Object o) {
        // Only encoding and frequency count, so a separately built PCM_16/16000 equals PCM_16k.
        // Null gives false.
        if (!(o instanceof AudioType)) {
            return false;
        }
        AudioType other = (AudioType) o;
        return encoding == other.encoding && frequency == other.frequency;
    }

    @Override
    public int hashCode() {
        return encoding.hashCode() * 31 + frequency;
    }

    @Override
    public String toString() {
        return encoding + "/" + frequency;
    }
}
