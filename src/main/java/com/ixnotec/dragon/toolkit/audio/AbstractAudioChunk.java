package com.ixnotec.dragon.toolkit.audio;

/**
 * Base of the audio chunks that flow from sources to sinks.
 */
public abstract class AbstractAudioChunk {

    /**
     * Whether a chunk holds speech, as far as a detector has decided.
     */
    public enum SpeechStatus {
        UNKNOWN, SPEECH, NO_SPEECH
    }

    public final AudioType audioType;
    /** Duration in milliseconds. */
    public final int audioDuration;
    /** Start time in milliseconds. */
    public final long audioTimestamp;
    public final long audioEndTimestamp;
    /**
     * Fixed at construction, so a pipe that changes the status has to build a new chunk.
     */
    public final SpeechStatus audioSpeechStatus;

    protected AbstractAudioChunk(AudioType audioType, int audioDuration, long audioTimestamp, SpeechStatus speechStatus) {
        this.audioType = audioType;
        this.audioDuration = audioDuration;
        this.audioTimestamp = audioTimestamp;
        // End time is start plus duration in milliseconds, so a chunk at 1000 lasting 20 ends at
        // 1020.
        this.audioEndTimestamp = audioTimestamp + audioDuration;
        this.audioSpeechStatus = speechStatus;
    }
}
