package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A pipe: a sink on one source and a source for any number of sinks. Each chunk read from the
 * source goes through {@link #processChunk(AbstractAudioChunk)} and is then queued for every
 * connected sink; chunks that come while no sink is connected wait for the first one. The pipe
 * closes when its source closes or is disconnected.
 */
public class SimplePipe<AudioChunkType extends AbstractAudioChunk> extends AudioSource<AudioChunkType> {

    /**
     * One queue per connected sink, so each sink reads every chunk at its own pace. The same chunk
     * object goes into every queue.
     */
    private final Map<AudioSink<AudioChunkType>, LinkedList<AudioChunkType>> _queues =
            new HashMap<AudioSink<AudioChunkType>, LinkedList<AudioChunkType>>();
    /**
     * Holds output produced while no sink is connected. Only the next sink to connect receives it.
     */
    private final LinkedList<AudioChunkType> _unread = new LinkedList<AudioChunkType>();
    private final AudioSink<AudioChunkType> _input;
    /**
     * Set when the input ends. Only connectAudioSource resets it.
     */
    private boolean _closed;

    public SimplePipe(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
        // The inner sink is the pipe's connection to its upstream source, and its callbacks run on
        // that source's main thread.
        _input = new AudioSink<AudioChunkType>(mainThreadHandler) {
            @Override
            public void chunksAvailable(AudioSource<AudioChunkType> source) {
                pull(source);
            }

            @Override
            public void framesDropped(AudioSource<AudioChunkType> source) {
                notifyFramesDropped();
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunkType> source) {
                // Pulling before closing lets the last upstream chunks reach the sinks ahead of
                // sourceClosed.
                pull(source);
                close();
            }
        };
    }

    public SimplePipe() {
        this(null);
    }

    public void connectAudioSource(AudioSource<AudioChunkType> source) {
        // Reopens the pipe for the new source. Switching goes through the inner sink directly, so
        // dropping the old source does not close the pipe.
        _closed = false;
        _input.connectAudioSource(source);
        if (source != null) {
            // Chunks the source already holds bring no chunksAvailable, so they are taken here. A
            // source that is inactive and empty is closed at once rather than waiting for a
            // callback.
            pull(source);
            if (!source.isActive() && source.isEmptyForSink(_input)) {
                close();
            }
        }
    }

    public AudioSource<AudioChunkType> disconnectAudioSource() {
        AudioSource<AudioChunkType> source = _input.disconnectAudioSource();
        if (source != null) {
            // Closes only when a source was connected, so a repeated disconnect notifies nobody.
            close();
        }
        return source;
    }

    private void pull(AudioSource<AudioChunkType> source) {
        List<AudioChunkType> chunks = source.getAllAudioChunksForSink(_input);
        boolean added = false;
        for (AudioChunkType chunk : chunks) {
            // processChunk runs once per input chunk, however many sinks there are. Returning null
            // drops the chunk for all of them.
            AudioChunkType out = processChunk(chunk);
            if (out != null) {
                if (_queues.isEmpty()) {
                    _unread.add(out);
                }
                for (LinkedList<AudioChunkType> queue : _queues.values()) {
                    queue.add(out);
                }
                added = true;
            }
        }
        // Sinks are told once per pull, and only if at least one chunk survived processChunk.
        if (added) {
            notifyChunksAvailable();
        }
    }

    private void close() {
        // Makes onSourceClosed and the close notice run once per connection.
        if (!_closed) {
            _closed = true;
            onSourceClosed();
            notifySourceClosed();
        }
    }

    /**
     * Turns an input chunk into the chunk handed on, or null to drop it. Passes it unchanged here.
     */
    protected AudioChunkType processChunk(AudioChunkType chunk) {
        return chunk;
    }

    /**
     * Called once when the input ends, before the sinks are told.
     */
    protected void onSourceClosed() {
    }

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {
        LinkedList<AudioChunkType> queue = _queues.get(sink);
        return queue == null || queue.isEmpty() ? null : queue.removeFirst();
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        LinkedList<AudioChunkType> queue = _queues.get(sink);
        return queue == null ? 0 : queue.size();
    }

    @Override
    public int getChunksAvailable() {
        // Reports the longest queue, so one slow sink keeps isEmpty() false after the others have
        // drained.
        int max = 0;
        for (LinkedList<AudioChunkType> queue : _queues.values()) {
            max = Math.max(max, queue.size());
        }
        return max;
    }

    @Override
    public boolean isActive() {
        return !_closed;
    }

    @Override
    public AudioType getAudioType() {
        AudioSource<AudioChunkType> source = _input.getConnectedSource();
        return source != null ? source.getAudioType() : AudioType.UNKNOWN;
    }

    /**
     * The sink gets the chunks that waited for a sink, and is told of them (and of a close) on the
     * main thread.
     */
    @Override
    protected void audioSinkConnected(final AudioSink<AudioChunkType> sink) {
        // The first sink takes every waiting chunk, and _unread is emptied so later sinks start
        // with an empty queue.
        final LinkedList<AudioChunkType> queue = new LinkedList<AudioChunkType>(_unread);
        _unread.clear();
        _queues.put(sink, queue);
        if (!queue.isEmpty() || _closed) {
            // Posted to the main thread instead of calling the sink while it is still being
            // connected.
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The identity check skips the call if the sink disconnected, or reconnected
                    // with a new queue, before the post ran.
                    if (_queues.get(sink) == queue) {
                        if (!queue.isEmpty()) {
                            sink.chunksAvailable(SimplePipe.this);
                        }
                        // Checked again because the sink may disconnect inside chunksAvailable.
                        if (_closed && _queues.get(sink) == queue) {
                            sink.sourceClosed(SimplePipe.this);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        // Chunks the sink had not read are discarded with its queue.
        _queues.remove(sink);
    }
}
