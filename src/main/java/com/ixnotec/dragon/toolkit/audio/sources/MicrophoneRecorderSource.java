package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Microphone source whose chunks carry 16-bit samples. The base class handles all recording. This
 * subclass only builds the AudioChunk objects it sends.
 */
public class MicrophoneRecorderSource extends MicrophoneRecorderSourceBase<AudioChunk>
{

    /**
     * Every constructor passes its arguments unchanged to the matching constructor in the base
     * class.
     */
    public MicrophoneRecorderSource(AudioType audioType)
    {
        super(audioType);
    }

    public MicrophoneRecorderSource(int sourceType, AudioType audioType)
    {
        super(sourceType, audioType);
    }

    public MicrophoneRecorderSource(AudioType audioType, NMTHandler workerThreadHandler)
    {
        super(audioType, workerThreadHandler);
    }

    public MicrophoneRecorderSource(AudioType audioType, int bufferLengthInMs, NMTHandler workerThreadHandler)
    {
        super(audioType, bufferLengthInMs, workerThreadHandler);
    }

    public MicrophoneRecorderSource(int sourceType, AudioType audioType, int bufferLengthInMs, NMTHandler workerThreadHandler)
    {
        super(sourceType, audioType, bufferLengthInMs, workerThreadHandler);
    }

    /**
     * Construct a new MicrophoneRecorderSource.
     * 
     * @param sourceType The audio source to record from.
     * @param audioType The type of the recorded audio.
     * @param bufferLengthInMs The length of the audio buffer, in milliseconds.
     * @param chunkLengthInMs The length of the chunks which will be created and emitted to the sink, in milliseconds.
     * @param workerThreadHandler The handler of the worker thread.
     */
    public MicrophoneRecorderSource(int sourceType, AudioType audioType, int bufferLengthInMs, int chunkLengthInMs,
            NMTHandler workerThreadHandler)
    {
        super(sourceType, audioType, bufferLengthInMs, chunkLengthInMs, workerThreadHandler);
    }

    /**
     * The base class calls this for each recorded buffer. The timestamp is passed into the chunk
     * unchanged.
     */
    @Override
    protected AudioChunk createNewAudioChunk(AudioType type, short[] data, long timestamp)
    {
        return new AudioChunk(type, data, timestamp);
    }

}
