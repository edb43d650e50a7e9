/*
 * Narrows a source to one connected sink, so each chunk is read once. Reads and counts from that
 * sink go to the subclass's getAudioChunk and getChunksAvailable, and any other sink sees nothing.
 * Subclasses use onSinkConnected to tell a newly connected sink about chunks they already hold or
 * an earlier close.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * A source with at most one sink: each chunk is read once.
 */
public abstract class SingleSinkSource<AudioChunkType extends AbstractAudioChunk> extends AudioSource<AudioChunkType> {

    private AudioSink<AudioChunkType> _sink;

    public SingleSinkSource(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
    }

    protected abstract AudioChunkType getAudioChunk();

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {
        // A sink that is not the connected one gets null and consumes nothing.
        return sink == _sink ? getAudioChunk() : null;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        return sink == _sink ? getChunksAvailable() : 0;
    }

    @Override
    protected void audioSinkConnected(AudioSink<AudioChunkType> sink) {
        // AudioSource.addSink has already put the sink in its list before this check runs, so the
        // check only looks at the single-sink field.
        Checker.checkState(this, _sink == null, "A sink is already connected");
        _sink = sink;
        onSinkConnected(sink);
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        // Clears only when the departing sink is the current one, so a stale sink cannot detach
        // the live one.
        if (_sink == sink) {
            _sink = null;
        }
    }

    /**
     * Called when the sink connects; sources holding chunks or already closed tell it here.
     */
    protected void onSinkConnected(AudioSink<AudioChunkType> sink) {
    }
}
