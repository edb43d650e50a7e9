package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A producer of audio chunks. Connected sinks are told on the main thread when chunks are
 * available, when frames were dropped and when the source is closed; each sink then pulls its
 * chunks with {@link #getAudioChunkForSink(AudioSink)}.
 */
public abstract class AudioSource<AudioChunkType extends AbstractAudioChunk> {

    protected final NMTHandler _mainThreadHandler;
    private final List<AudioSink<AudioChunkType>> _sinks = new ArrayList<AudioSink<AudioChunkType>>();

    /**
     * @param mainThreadHandler handler of the thread the sinks are called on; null for the
     *            calling thread's looper
     */
    public AudioSource(NMTHandler mainThreadHandler) {
        _mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : Factory.createNMTHandler();
    }

    /**
     * The next chunk for the sink, or null when it has none.
     */
    public abstract AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink);

    public abstract int getChunksAvailableForSink(AudioSink<AudioChunkType> sink);

    public abstract int getChunksAvailable();

    public abstract boolean isActive();

    public abstract AudioType getAudioType();

    public List<AudioChunkType> getAllAudioChunksForSink(AudioSink<AudioChunkType> sink) {
        List<AudioChunkType> chunks = new ArrayList<AudioChunkType>();
        getAllAudioChunksForSink(sink, chunks);
        return chunks;
    }

    public void getAllAudioChunksForSink(AudioSink<AudioChunkType> sink, List<AudioChunkType> chunks) {
        AudioChunkType chunk;
        // Returns only once the source yields null, so it takes every chunk that is queued for the
        // sink at that moment.
        while ((chunk = getAudioChunkForSink(sink)) != null) {
            chunks.add(chunk);
        }
    }

    public boolean isEmptyForSink(AudioSink<AudioChunkType> sink) {
        return getChunksAvailableForSink(sink) == 0;
    }

    public boolean isEmpty() {
        return getChunksAvailable() == 0;
    }

    protected void notifyChunksAvailable() {
        // Iterates over a copy, so a sink may connect or disconnect inside its callback without a
        // ConcurrentModificationException.
        for (AudioSink<AudioChunkType> sink : new ArrayList<AudioSink<AudioChunkType>>(_sinks)) {
            sink.chunksAvailable(this);
        }
    }

    protected void notifyFramesDropped() {
        for (AudioSink<AudioChunkType> sink : new ArrayList<AudioSink<AudioChunkType>>(_sinks)) {
            sink.framesDropped(this);
        }
    }

    protected void notifySourceClosed() {
        for (AudioSink<AudioChunkType> sink : new ArrayList<AudioSink<AudioChunkType>>(_sinks)) {
            sink.sourceClosed(this);
        }
    }

    protected void audioSinkConnected(AudioSink<AudioChunkType> sink) {
    }

    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
    }

    /**
     * Package-private and final, so sinks are added only through AudioSink.connectAudioSource,
     * which keeps the sink's own _source in step with this list.
     */
    final void addSink(AudioSink<AudioChunkType> sink) {
        _sinks.add(sink);
        audioSinkConnected(sink);
    }

    final void removeSink(AudioSink<AudioChunkType> sink) {
        // The disconnect hook runs only for a sink that was in the list, so a repeated removal is
        // silent.
        if (_sinks.remove(sink)) {
            audioSinkDisconnected(sink);
        }
    }
}
