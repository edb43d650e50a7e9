package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;

/**
 * An implementation of {@link AudioSource} which is fed by the app. Pass your recorded {@link AudioChunk}s (or raw
 * audio bytes) to the {@link StreamingBufferAudioSource#pushAudio} method; they are queued and handed to the
 * connected Audio Sink.
 * 
 */
public class StreamingBufferAudioSource<AudioChunkType extends AbstractAudioChunk> extends
        SingleSinkSource<AudioChunkType> {

    private AudioType _audioType;
    /**
     * FIFO queue, only read or written inside runnables posted to the main thread handler.
     */
    private ArrayList<AudioChunkType> _audioChunkQueue;
    private Listener<AudioChunkType> _listener;
    private boolean _isActive;
    /**
     * Records that sinks were told the source closed, so a sink connected later can still drain
     * the remaining chunks.
     */
    private boolean _isClosedSent;
    private boolean _isStarted;

    /**
     * Initialize the StreamingBufferAudioSource with the reference handler.
     * 
     * @param audioType
     *            the input audio type.
     * @param workerThreadHandler
     */
    public StreamingBufferAudioSource(AudioType audioType, NMTHandler workerThreadHandler) {
        super(workerThreadHandler);

        Checker.checkArgForNull("audioType", audioType);

        this._audioType = audioType;
        this._audioChunkQueue = new ArrayList<AudioChunkType>();
        this._listener = null;
        this._isActive = false;
        this._isClosedSent = false;
        this._isStarted = false;
    }

    /**
     * Starts the audio source. The listener will be notified once the source has started.
     * 
     * @param listener
     */
    public void start(final Listener<AudioChunkType> listener) {
        // The state check runs on the looper thread, so a repeated start fails there and not in
        // the caller's thread.
        _mainThreadHandler.postToLooper(new Runnable() {

            static final String checkActiveMessage = "Audio Source cannot be started; already active.";

            @Override
            public void run() {
                Checker.checkState(this, !_isStarted, checkActiveMessage);
                _isStarted = true;
                // The state change and the listener calls happen in a second post, after the
                // check.
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        StreamingBufferAudioSource.this._listener = listener;
                        StreamingBufferAudioSource.this._isActive = true;
                        StreamingBufferAudioSource.this._isClosedSent = false;

                        if (_listener != null) {
                            listener.onAudioSourceStarted(StreamingBufferAudioSource.this);
                        }

                        // Chunks pushed before start are queued but not announced; they are
                        // announced here, once the source is active.
                        if (!_audioChunkQueue.isEmpty()) {
                            notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the audio source if it is active.
     */
    public void stop() {
        _mainThreadHandler.postToLooper(new Runnable() {

            static final String checkActiveMessage = "Audio Source cannot be stopped; already inactive.";

            @Override
            public void run() {
                // Calling stop without a matching start fails the state check.
                Checker.checkState(this, _isStarted, checkActiveMessage);
                _isStarted = false;
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The sink is notified before the listener, and _isActive is cleared last.
                        notifySourceClosed();
                        StreamingBufferAudioSource.this._isClosedSent = true;

                        if (_listener != null) {
                            _listener.onAudioSourceStopped(StreamingBufferAudioSource.this);
                        }

                        StreamingBufferAudioSource.this._isActive = false;
                    }
                });
            }
        });
    }

    /**
     * Add a chunk of audio data to this source. The audio data will be wrapped in an AudioChunk object, and the length
     * of the audio data will be calculated based on the AudioType specified in the source object.
     * 
     * @param buffer
     *            byte[] to wrap in an AudioChunk object.
     * @see #pushAudio(AudioChunk)
     */
    public void pushAudio(byte[] buffer) {
        final byte[] wrappedAudio = new byte[buffer.length];
        // The duration is derived from the byte count; a trailing odd byte is ignored by the
        // integer division.
        int wrappedAudioLength = _audioType.getDuration(wrappedAudio.length / _audioType.getBytesPerSample());

        // copy the original buffer
        System.arraycopy(buffer, 0, wrappedAudio, 0, wrappedAudio.length);

        this.pushAudio(new AudioChunk(_audioType, wrappedAudio, wrappedAudioLength));
    }

    /**
     * Push an audio chunk into this source for further processing. The chunk's audio type must be the type
     * specified when the source was created; this is checked on the handler's thread.
     * 
     * @param audioChunk
     */
    public void pushAudio(final AudioChunk audioChunk) {
        _mainThreadHandler.postToLooper(new Runnable() {

            static final String checkAudioTypeMessage = "Inconsistent Audio Type.";

            @Override
            public void run() {
                // Compared by value, so the chunk must carry an AudioType equal to the one this
                // source was created with.
                Checker.checkState(this, _audioType.equals(audioChunk.audioType), checkAudioTypeMessage);

                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Unchecked cast: this byte/AudioChunk path assumes AudioChunkType is
                        // AudioChunk.
                        _audioChunkQueue.add((AudioChunkType) audioChunk);

                        if (_isActive) {
                            notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected AudioChunkType getAudioChunk() {
        AudioChunkType audioChunk = null;

        // Returns null when the queue is empty.
        if (!_audioChunkQueue.isEmpty()) {
            audioChunk = _audioChunkQueue.get(0);
            _audioChunkQueue.remove(0);
        }

        return audioChunk;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public boolean isActive() {
        return _isActive;
    }

    @Override
    public int getChunksAvailable() {
        return _audioChunkQueue.size();
    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunkType> sink) {
        // A sink connected after the close gets the leftover chunks and then the close notice, in
        // that order.
        if (!_isActive && _isClosedSent && _audioChunkQueue.size() > 0) {
            notifyChunksAvailable();
            notifySourceClosed();
        }
    }

    /**
     * 
     * An interface implemented for listening an AudioSource state and errors.
     * 
     */
    public interface Listener<AudioChunkType extends AbstractAudioChunk> {
        /**
         * Called when the audio source has started.
         * 
         * @param source
         *            the audio source that started.
         */
        public void onAudioSourceStarted(AudioSource<AudioChunkType> source);

        /**
         * Called when the audio source has stopped.
         * 
         * @param source
         *            the audio source that stopped.
         */
        public void onAudioSourceStopped(AudioSource<AudioChunkType> source);

        /**
         * Called when there is an error with the audio source.
         * 
         * @param source
         *            the audio source that reported the error.
         * @param error
         *            the error code.
         * @param detail
         *            the detail string explaining the error.
         */
        public void onAudioSourceError(AudioSource<AudioChunkType> source, int error, String detail);
    }
}
