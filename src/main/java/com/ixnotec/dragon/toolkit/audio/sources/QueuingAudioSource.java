package com.ixnotec.dragon.toolkit.audio.sources;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An {@link AudioSource} demuxer that can be used to sequentially play several {@link AudioSource audio sources}
 * through a single audio sink. Does not implement a custom {@link AudioSource#getAudioChunksForSink(AudioSink)}
 * implementation.
 */
public class QueuingAudioSource<AudioChunkType extends AbstractAudioChunk> extends AudioSource<AudioChunkType> {

    /**
     * Listener interface for {@link QueuingAudioSource} events.
     */
    public interface Listener {
        /**
         * Invoked when the given source completes playback. This will always be invoked prior to
         * {@link AudioSink#sourceClosed(AudioSource)} being invoked on it, in the case that the source was fully
         * recorded into/completed playback by the consuming sink.
         * 
         * @param source The source that has completed playback.
         * @param queueLength The number of source objects still in the queue.
         */
        void onSourceDone(AudioSource<? extends AbstractAudioChunk> source, int queueLength);
    }

    /**
     * The queue only accepts sources whose type equals this one, so the sink sees a single format
     * throughout.
     */
    private final AudioType _audioType;
    private final LinkedList<Pair<AudioSource<AudioChunkType>, Listener>> _queue;
    private final AudioSink<AudioChunkType> _internalSink;

    private AudioSource<AudioChunkType> _current;
    private Listener _currentListener;
    private AudioSink<AudioChunkType> _sink;
    private boolean _closed;
    private final boolean _autoClose;

    /**
     * @param audioType The audio type of this queue
     * @param autoStop <code>true</code> to stop the queue once the end of the queue is reached, <code>false</code> to
     *            wait indefinitely for new sources to be queued.
     */
    public QueuingAudioSource(AudioType audioType, boolean autoStop) {
        // Built with a null handler; the internal sink and the posted moves use _mainThreadHandler
        // from the base class.
        super(null);
        Checker.checkArgForNull("audioType", audioType);
        _audioType = audioType;
        _autoClose = autoStop;
        _closed = false;
        _queue = new LinkedList<Pair<AudioSource<AudioChunkType>, Listener>>();
        _internalSink = new AudioSink<AudioChunkType>(_mainThreadHandler) {
            @Override
            public void chunksAvailable(AudioSource<AudioChunkType> source) {
                // Events from a source that is no longer current are dropped, so a source that was
                // just replaced cannot reach the outer sink.
                if (_sink != null && _current == source) {
                    _sink.chunksAvailable(QueuingAudioSource.this);
                }
            }

            @Override
            public void framesDropped(AudioSource<AudioChunkType> source) {
                if (_sink != null && _current == source) {
                    _sink.framesDropped(QueuingAudioSource.this);
                }
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunkType> source) {
                // Moves on only when the closed source has no data left for this sink; otherwise
                // the move happens in getAudioChunkForSink once it is drained.
                if (_current == source && source.isEmptyForSink(this)) {
                    moveToNextSource();
                }
            }
        };
    }

    /**
     * Stops the queue immediately, dropping any queued {@link AudioSource audio sources} that have not yet begun. This
     * may cause {@link AudioSink#sourceClosed(AudioSource)} to be invoked on the connected audio sink, even if an audio
     * source is currently playing back. Does nothing if the queue has already stopped itself due to {@link #isEmpty()}
     * being <code>true</code> for the final queued audio source (at which point {@link AudioSink#sourceClosed(AudioSource)
     * sourceClosed()} will have already been invoked).
     */
    public void stop() {
        if (!_closed) {
            Logger.debug(this, "Stopping queue");
            _closed = true;
            // Queued sources are dropped, and their listeners are told through onSourceDone before
            // the outer sink gets sourceClosed.
            disconnectAll();
            if (_sink != null) {
                _sink.sourceClosed(this);
            }
        }
    }

    /**
     * Adds an audio source to the queue that will play once all previous sources have completed playback.
     * 
     * @param audioSource The source to enqueue.
     */
    public void queue(AudioSource<AudioChunkType> audioSource) {
        queue(audioSource, null);
    }

    /**
     * Adds an audio source to the queue that will play once all previous sources have completed playback.
     * 
     * @param audioSource The source to enqueue.
     * @param listener An optional listener for use with this source only, which receives notification limited to when
     *            this source completes playback or is dropped from the queue.
     */
    public void queue(AudioSource<AudioChunkType> audioSource, Listener listener) {
        // A closed queue cannot be reopened, so queueing after stop() fails its state check.
        Checker.checkState(this, !_closed, "Source is closed");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                _audioType.equals(audioSource.getAudioType()));

        Logger.debug(this, "Queuing audio source");
        _queue.add(new Pair<AudioSource<AudioChunkType>, Listener>(audioSource, listener));

        // Starts at once only when idle; otherwise the source waits until the current one ends.
        if (_current == null) {
            moveToNextSource();
        }
    }

    private void moveToNextSource() {
        if (!_closed) {
            if (_current != null) {
                Logger.debug(this, "Done with audio source");
                _internalSink.disconnectAudioSource();
                if (_currentListener != null) {
                    // Called after the disconnect and before the next source starts; queueLength
                    // counts only the sources still waiting.
                    _currentListener.onSourceDone(_current, _queue.size());
                    _currentListener = null;
                }
                _current = null;
            }

            while (!_queue.isEmpty()) {
                Pair<AudioSource<AudioChunkType>, Listener> removed = _queue.remove();
                boolean commit = true;

                // only drop the item if it is both inactive and empty
                if (!removed.first.isActive() && removed.first.isEmpty()) {
                    Logger.debug(this, "Discarding dead audio source");
                    if (removed.second != null) {
                        removed.second.onSourceDone(removed.first, _queue.size());
                    }
                    commit = false;
                }

                if (commit) {
                    Logger.debug(this, "Starting next queued audio source");
                    _current = removed.first;
                    _currentListener = removed.second;
                    _internalSink.connectAudioSource(_current);
                    break;
                }
            }

            if (_current == null && _queue.isEmpty()) {
                if (_autoClose) {
                    Logger.debug(this, "Finished playing final queued audio source, stopping queue");
                    // With autoStop, the end of the queue closes it for good; stop() is safe to
                    // call here because _closed has not been set yet.
                    stop();
                } else {
                    Logger.debug(this, "Finished playing final queued audio source, going idle");
                }
            }
        } else {
            Logger.warn(this, "Can't begin next source because queuing source is closed");
        }
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        // Only the connected outer sink sees chunks; any other sink gets 0.
        return (_sink == sink && _current != null) ? _current.getChunksAvailableForSink(_internalSink) : 0;
    }

    @Override
    public int getChunksAvailable() {
        return _current != null ? _current.getChunksAvailable() : 0;
    }

    @Override
    public boolean isActive() {
        return !_closed;
    }

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {
        AudioChunkType audio = null;
        if (_sink == sink && _current != null) {
            audio = _current.getAudioChunkForSink(_internalSink);
            // Checked after the read so the last chunk of this source is still returned.
            if (!_current.isActive() && _current.isEmptyForSink(_internalSink)) {
                /*
                 * this source is dead and has run out of data, move to the next source, but only after returning from
                 * getAudioChunkForSink() since we need to return actual data from THIS source first!
                 */
                final AudioSource<AudioChunkType> current = _current;
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against the source having already moved on, for example through
                        // sourceClosed, before the posted task runs.
                        if (_current == current) {
                            moveToNextSource();
                        }
                    }
                });
            }
        }
        return audio;
    }

    @Override
    protected void audioSinkConnected(AudioSink<AudioChunkType> sink) {
        _sink = sink;
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        if (_sink == sink) {
            _sink = null;
            disconnectAll();
        }
    }

    private void disconnectAll() {
        // The count is taken before clearing so each listener is given the number of sources
        // queued after it.
        int numQueued = _queue.size();
        List<Pair<AudioSource<AudioChunkType>, Listener>> remaining = new ArrayList<Pair<AudioSource<AudioChunkType>, Listener>>(
                numQueued);
        remaining.addAll(_queue);
        _queue.clear();

        // Listeners of queued sources are only called when a source is current; if the queue is
        // idle they are dropped without notice.
        if (_current != null) {
            AudioSource<AudioChunkType> current = _current;
            _current = null;
            if (_currentListener != null) {
                _currentListener.onSourceDone(current, numQueued);
            }
            _currentListener = null;

            // disconnect current source from the internal sink
            _internalSink.disconnectAudioSource();

            // send on source done to each remaining queued item
            for (Pair<AudioSource<AudioChunkType>, Listener> p : remaining) {
                // Counts down so the last queued source reports 0.
                numQueued--;
                _internalSink.disconnectAudioSource();
                if (p.second != null) {
                    p.second.onSourceDone(p.first, numQueued);
                }
            }
        }
    }
}
