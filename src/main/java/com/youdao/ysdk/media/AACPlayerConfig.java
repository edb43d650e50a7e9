/*
 * Holds the settings for an AAC player: a target string with a flag for whether it is online, an
 * optional callback, and two tunable sizes, the expected bit rate in kbit/s and the decode buffer
 * length in milliseconds. Both tunable sizes start at defaults until their setters are called.
 */
package com.youdao.ysdk.media;

public class AACPlayerConfig {

    private static final int DEFAULT_AUDIO_BUFFER_CAPACITY_MS = 30;
    private static final int DEFAULT_EXPECTED_KBITSEC_RATE = 64;
    private static final int DEFAULT_DECODE_BUFFER_CAPACITY_MS = 80;

    private AACPlayerCallback playerCallback;

    /**
     * Starts at 64 and is stored as given, with no range check.
     */
    private int expectedKBitSecRate = DEFAULT_EXPECTED_KBITSEC_RATE;
    private int decodeBufferCapacityMs = DEFAULT_DECODE_BUFFER_CAPACITY_MS;

    private String target;
    private boolean isOnline;

    public AACPlayerConfig(String target, boolean onlineTarget) {
        this.target = target;
        this.isOnline = onlineTarget;
    }

    public boolean isOnlineTarget() {
        return this.isOnline;
    }

    public String getTarget() {
        return this.target;
    }

    public int getExpectedKBitSecRate() {
        return expectedKBitSecRate;
    }

    public void setExpectedKBitSecRate(int expectedKBitSecRate) {
        this.expectedKBitSecRate = expectedKBitSecRate;
    }

    public int getDecodeBufferCapacityMs() {
        return decodeBufferCapacityMs;
    }

    public void setDecodeBufferCapacityMs(int decodeBufferCapacityMs) {
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    /**
     * Always returns the fixed 30 ms constant, because this size has no field or setter.
     */
    public int getAudioBufferCapacityMs() {
        return DEFAULT_AUDIO_BUFFER_CAPACITY_MS;
    }

    public AACPlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public void setPlayerCallback(AACPlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

}
