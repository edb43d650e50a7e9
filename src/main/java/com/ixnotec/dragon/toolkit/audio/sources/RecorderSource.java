package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.WorkerThreadOem;

import java.util.LinkedList;
import java.util.List;

/**
 * This is a base class to build any single sink source that handles a recording mechanism. It provides the boiler plate
 * for receiving/dispatching the started/stopped/error events as well as the setup of a worker thread for the recording
 * logic. Like in other single sink sources, the audio chunks can be read only once. These audio chunks can be long or
 * short depending on the actual recording mechanism (see subclasses).
 */
public abstract class RecorderSource<AudioChunkType extends AbstractAudioChunk> extends
        SingleSinkSource<AudioChunkType> {

    /**
     * Listener to receive recording events.
     */
    public interface Listener<AudioChunkType extends AbstractAudioChunk> {
        /**
         * Callback invoked when the audio data stream is ready.
         * 
         * @param source source that triggered the callback
         */
        abstract void onStarted(RecorderSource<AudioChunkType> source);

        /**
         * Callback invoked upon successful completion of stopRecording().
         * 
         * @param source source that triggered the callback
         */
        abstract void onStopped(RecorderSource<AudioChunkType> source);

        /**
         * Callback invoked if startRecording() failed. No data callback will be invoked afterwards.
         * 
         * @param source source that triggered the callback
         */
        abstract void onError(RecorderSource<AudioChunkType> source);
    }

    private AudioType _audioType;
    /**
     * Chunks are added on the main thread and taken in order, so each one is read only once.
     */
    private List<AudioChunkType> _buffer;
    private boolean _useOwnWorkerThread;
    private NMTHandler _workerThreadHandler;
    private WorkerThread _workerThread;
    private boolean _started;
    private boolean _stopped;
    private Listener<AudioChunkType> _listener;
    private boolean _closed;

    /**
     * Creates a recorder source, using an optional worker thread for the recording logic.
     * 
     * @param audioType Initial audio format for this instance. Note that this source can potentially produce audio data
     *            that is not strictly respective to the 'audioType' value.
     * @param workerThreadHandler Handler of the worker thread to be used for lengthy processing, if null a worker
     *            thread will be allocated exclusively for this recorder source
     */
    public RecorderSource(AudioType audioType, NMTHandler workerThreadHandler) {
        // No main handler is passed, so sink callbacks use the calling thread's looper.
        this(audioType, workerThreadHandler, null);
    }

    /**
     * Creates a recorder source, using and optional worker thread for the recording logic
     * 
     * @param audioType Initial audio format for this instance. Note that this source can potentially produce audio data
     *            that is not strictly respective to the 'audioType' value.
     * @param workerThreadHandler Handler of the worker thread to be used for lengthy processing, if null a worker
     *            thread will be allocated exclusively for this recorder source (including the recording blocking calls)
     * @param mainThreadHandler Handler of the looper where the sink callback are invoked, if null it will use the
     *            calling thread looper
     */
    public RecorderSource(AudioType audioType, NMTHandler workerThreadHandler, NMTHandler mainThreadHandler) {
        super(mainThreadHandler);

        Checker.checkArgForNull("audioType", audioType);
        // Calls an abstract method while the subclass is still being built, so subclass fields are
        // not set yet when it runs.
        Checker.checkArgForCondition("audioType", "a type supported by this player",
                isCodecSupported(audioType));

        _audioType = audioType;
        _buffer = new LinkedList<AudioChunkType>();

        // When no handler is given, the thread is created lazily in startRecording and stopped
        // when the source closes.
        if (workerThreadHandler == null) {
            _useOwnWorkerThread = true;
            _workerThread = null;
        } else {
            _workerThread = null;
            _workerThreadHandler = workerThreadHandler;
        }

        _closed = false;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public int getChunksAvailable() {
        return _buffer.size();
    }

    @Override
    protected AudioChunkType getAudioChunk() {
        return _buffer.isEmpty() ? null : _buffer.remove(0);
    }

    /**
     * Starts recording audio on the worker thread, and starts playing it as soon as the source has enough
     * {@link #getChunksAvailable() chunks available} for playback. Note that there is currently no support for
     * resetting the audio format, or restarting the source.
     * 
     * @param listener The optional listener for notification of data stream events
     */
    public void startRecording(final Listener<AudioChunkType> listener) {
        // State changes happen on the main looper, so _started and _stopped are only read and
        // written on one thread.
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                // A second start before the first has closed fails here; after a close, _started
                // is false again and a restart is allowed.
                Checker.checkState(this, !_started, "Already started");
                if (_useOwnWorkerThread) {
                    String name = "com.ixnotec.dragon.toolkit.audio.sources.RecorderSource";
                    _workerThread = new WorkerThreadOem(name);
                    _workerThread.start();
                    _workerThreadHandler = _workerThread.getHandler();
                }

                Logger.debug(this, "Starting recording");

                _listener = listener;
                _started = true;
                _stopped = false;
                _closed = false;
                // Recording runs on the worker thread because AudioRecord setup and reads can
                // block.
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean started = startRecordingInternal(_audioType);
                        if (!started) {
                            // A failed start reports onError; it closes the source and stops the
                            // worker thread.
                            handleSourceClosed(started);
                        }
                    }
                });

            }
        });
    }

    /**
     * Same as {@link #startRecording(Listener)} but with a <code>null </code> listener.
     */
    public void startRecording() {
        startRecording(null);
    }

    /**
     * Makes the recording stop after all buffered audio has been flushed
     */
    public void stopRecording() {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "Stopping recording");
                // Ignored before start or when already stopping, so stopRecordingInternal is
                // posted at most once for each start.
                if (_started && !_stopped) {
                    _stopped = true;
                    _workerThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopRecordingInternal();
                        }
                    });
                }
            }
        });
    }

    protected void handleStarted() {
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onStarted(RecorderSource.this);
                }
            }
        });
    }

    protected void handleNewAudio(final AudioChunkType audio) {
        Logger.verbose(this, "[LATCHK] handleNewAudio() audio:" + audio);
        // Posted so the buffer is only changed on the main thread, the same thread that
        // getAudioChunk uses.
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _buffer.add(audio);
                // signal new AudioChunk available on mainthread.
                notifyChunksAvailable();
            }
        });
    }

    protected void handleSourceClosed() {
        handleSourceClosed(true);
    }

    protected void handleSourceClosed(final boolean success) {
        Logger.debug(this, "handleSourceClosed()");
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on every close so that startRecording can pass its state check again.
                if (_started) {
                    _started = false;
                }

                // The sink is notified once per start even if closing is reported more than once.
                if (!_closed) {
                    _closed = true;
                    notifySourceClosed();
                    if (_workerThread != null) {
                        _workerThread.stop();
                        _workerThread = null;
                    }
                }

                // The listener is cleared after one callback, so only the first close for a start
                // reports onStopped or onError.
                if (_listener != null) {
                    if (success) {
                        _listener.onStopped(RecorderSource.this);

                    } else {
                        _listener.onError(RecorderSource.this);
                    }
                    _listener = null;
                }
            }
        });
    }

    protected void handleFramesDropped() {
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFramesDropped();
            }
        });
    }

    @Override
    public boolean isActive() {
        return !_closed;
    }

    protected abstract boolean isCodecSupported(AudioType type);

    protected abstract boolean startRecordingInternal(AudioType requestedType);

    protected abstract void stopRecordingInternal();
}
