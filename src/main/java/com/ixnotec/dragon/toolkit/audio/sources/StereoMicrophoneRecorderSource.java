package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * A microphone recording source which records two channels and delivers the audio in MultiChannelAudioChunks,
 * with the samples of each channel stored one after the other.
 * 
 */
public class StereoMicrophoneRecorderSource extends MicrophoneRecorderSourceBase<MultiChannelAudioChunk> {

    /**
     * Create a StereoMicrophoneRecorderSource with the default buffer and chunk lengths.
     * 
     * @param audioType
     */
    public StereoMicrophoneRecorderSource(AudioType audioType) {
        super(audioType);
    }

    /**
     * Create a StereoMicrophoneRecorderSource with the default buffer and chunk lengths for the specified
     * {@code sourceType}.
     * 
     * @param sourceType
     *            the audio source to record from
     * @param audioType
     */
    public StereoMicrophoneRecorderSource(int sourceType, AudioType audioType) {
        super(sourceType, audioType);
    }

    /**
     * Create a StereoMicrophoneRecorderSource with the specified {@code workerThreadHandler} and default buffer and
     * chunk lengths.
     * 
     * @param audioType
     * @param workerThreadHandler
     */
    public StereoMicrophoneRecorderSource(AudioType audioType, NMTHandler workerThreadHandler) {
        super(audioType, workerThreadHandler);
    }

    /**
     * Create a StereoMicrophoneRecorderSource with the specified {@code workerThreadHandler} and buffer length.
     * 
     * @param audioType
     * @param bufferLengthInMs
     * @param workerThreadHandler
     */
    public StereoMicrophoneRecorderSource(AudioType audioType, int bufferLengthInMs, NMTHandler workerThreadHandler) {
        super(audioType, bufferLengthInMs, workerThreadHandler);
    }

    /**
     * Create a StereoMicrophoneRecorderSource with the specified {@code workerThreadHandler}, buffer length, and
     * {@code sourceType}.
     * 
     * @param sourceType
     *            the audio source to record from
     * @param audioType
     * @param bufferLengthInMs
     * @param workerThreadHandler
     */
    public StereoMicrophoneRecorderSource(int sourceType, AudioType audioType, int bufferLengthInMs,
            NMTHandler workerThreadHandler) {
        super(sourceType, audioType, bufferLengthInMs, workerThreadHandler);
    }

    /**
     * Create a StereoMicrophoneRecorderSource with the specified {@code workerThreadHandler}, buffer length, chunk
     * length and {@code sourceType}. This version allows you to set the length (in milliseconds) of emitted
     * audio chunks.
     * 
     * @param sourceType
     *            the audio source to record from
     * @param audioType
     * @param bufferLengthInMs
     * @param chunkLengthInMs
     * @param workerThreadHandler
     */
    public StereoMicrophoneRecorderSource(int sourceType, AudioType audioType, int bufferLengthInMs,
            int chunkLengthInMs, NMTHandler workerThreadHandler) {
        super(sourceType, audioType, bufferLengthInMs, chunkLengthInMs, workerThreadHandler);
    }

    /**
     * Channel settings are set before the base start runs, so the base class records with two
     * channels.
     */
    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        channelCount = 2;
        return super.startRecordingInternal(audioType);
    }

    @Override
    protected MultiChannelAudioChunk createNewAudioChunk(AudioType type, short[] data, long timestamp) {

        // Same length as the input; only the order changes, from interleaved to one channel block
        // after another.
        short[] chunk = new short[data.length];
        // Integer division; if data.length is odd, the last sample is dropped and the final slot
        // of chunk stays zero.
        final int samplesPerChannel = data.length / channelCount;

        // Rearrange stereo audio to contain left channel samples first, then right channel samples.
        for (int outcc = 0; outcc < channelCount; outcc++) {
            for (int i = 0; i < samplesPerChannel; i++) {
                // Input L0 R0 L1 R1 becomes L0 L1 R0 R1. With 4 samples and 2 channels, data[3]
                // (R1) goes to chunk[1 + 1 * 2] = chunk[3], and data[2] (L1) goes to chunk[1].
                chunk[i + outcc * samplesPerChannel] = data[outcc + i * channelCount];
            }
        }

        // channelCount is passed along so consumers can split the blocks again.
        return new MultiChannelAudioChunk(type, chunk, channelCount, AbstractAudioChunk.SpeechStatus.UNKNOWN);
    }

}
