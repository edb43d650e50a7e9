package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * A consumer of audio chunks, connected to one source at a time.
 */
public abstract class AudioSink<AudioChunkType extends AbstractAudioChunk> {

    private AudioSource<AudioChunkType> _source;

    /**
     * @param handler handler of the sink's thread, or null; the source calls the sink on the
     *            source's main thread, so it is not kept
     */
    public AudioSink(NMTHandler handler) {
    }

    /**
     * Connects to source, first disconnecting from any previous one.
     */
    public void connectAudioSource(AudioSource<AudioChunkType> source) {
        // Disconnecting first keeps the sink registered with at most one source through this
        // class.
        disconnectAudioSource();
        // Set before addSink, so a source that calls back while connecting already sees this sink
        // as connected.
        _source = source;
        if (source != null) {
            source.addSink(this);
        }
    }

    /**
     * Disconnects from the current source and returns it (null when there was none).
     */
    public AudioSource<AudioChunkType> disconnectAudioSource() {
        AudioSource<AudioChunkType> source = _source;
        // Cleared before removeSink, so a second call finds null and does nothing.
        _source = null;
        if (source != null) {
            source.removeSink(this);
        }
        return source;
    }

    public AudioSource<AudioChunkType> getConnectedSource() {
        return _source;
    }

    public abstract void chunksAvailable(AudioSource<AudioChunkType> source);

    public abstract void framesDropped(AudioSource<AudioChunkType> source);

    public abstract void sourceClosed(AudioSource<AudioChunkType> source);
}
