/*
 * Wraps handles returned by the dmt_audio JNI functions in Java recorder and player objects.
 * initialize creates the shared native audio handle, and createRecorder and createPlayer pass it
 * to the native create calls with a 400 ms request size. Each returned object keeps its own
 * handle, asserts it is non-zero on every native call and zeroes it on release. The player queues
 * what the native side accepted and, once a start time is reported, turns those buffers into
 * timestamped chunks that getPlayedAudio hands out in order. The recorder reads into one reused
 * buffer and copies it into each chunk.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Native audio recorder and player backed by the "dmt_audio" native library.
 */
class NativeAudioImpl implements NativeAudio {

    /**
     * Native audio handle from audioCreate; zero means not initialized or released, and while it
     * is zero createRecorder and createPlayer return null.
     */
    private long _audio;

    static {
        // Runs when the class is initialized, so the library is loaded before any native method
        // below can be called; a load failure throws UnsatisfiedLinkError.
        System.loadLibrary("dmt_audio");
    }

    /** Internal implementation of a NativeAudio::Player */
    private static final class PlayerImpl implements Player {

        private long _player;

        /**
         * Buffers the native player accepted but that are not yet timestamped, because no start
         * time was known when they were written.
         */
        private final LinkedList<short[]> _playingBuffers;

        /**
         * Timestamped chunks waiting for getPlayedAudio, removed in the order they were written.
         */
        private final LinkedList<AudioChunk> _playedBuffers;

        /**
         * Whether the native player reported a start time at the last write; it is cleared when
         * the player stops reporting one, so later buffers wait in _playingBuffers.
         */
        private boolean _startTimeDetermined;

        /**
         * Timestamp of the first played chunk; each chunk is stamped _startTime plus
         * _playedDuration.
         */
        private int _startTime;

        /**
         * Running sum of stamped chunk durations: with _startTime 1000 and a first chunk whose
         * audioDuration is 400, the second chunk is stamped 1400.
         */
        private int _playedDuration;

        /**
         * Constructor.
         * 
         * @param player Handle to native (C/C++) player object
         */
        private PlayerImpl(long player) {
            // junit Assert throws AssertionFailedError on a zero handle; createPlayer only
            // constructs this after checking the handle is non-zero.
            Assert.assertTrue(player != 0);
            _player = player;
            _playingBuffers = new LinkedList<short[]>();
            _playedBuffers = new LinkedList<AudioChunk>();
        }

        @Override
        public boolean start() {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStart(_player);
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStop(_player);
        }

        @Override
        public int write(short[] audio) {
            Assert.assertTrue(_player != 0);
            // ret is the number of samples the native player took; a negative value queues nothing
            // and is returned to the caller as is.
            int ret = NativeAudioImpl.playerWrite(_player, audio);
            final int length = audio.length;
            // The player cannot accept more samples than were offered.
            Assert.assertTrue(ret <= length);
    
            if (ret > 0) {
                // Only the accepted prefix is queued, so played chunks match what was actually
                // played: writing 6400 samples with ret 3200 queues a 3200-sample copy and leaves
                // the rest to the caller.
                if (ret < audio.length) {
                    short[] playingAudio = new short[ret];
                    System.arraycopy(audio, 0, playingAudio, 0, ret);
                    audio = playingAudio;
                }
                _playingBuffers.add(audio);
            }
            if (!_startTimeDetermined) {
                // The start time is read once, when it first becomes available; if it later
                // disappears and returns, a new start time is read and _playedDuration restarts at
                // 0.
                if (NativeAudioImpl.playerHasStartTime(_player)) {
                    _startTimeDetermined = true;
                    _startTime = NativeAudioImpl.getPlayerStartTime(_player);
                    _playedDuration = 0;
                }
            } else {
                if (!NativeAudioImpl.playerHasStartTime(_player)) {
                    _startTimeDetermined = false;
                }
            }
    
            if (_startTimeDetermined) {
                // TODO: Should we signal played audio chunks even if there is no timing available?
                for (short[] buffer : _playingBuffers) {
                    // Pending buffers are stamped in write order, each starting where the previous
                    // one ended.
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, buffer, _startTime
                            + _playedDuration);
                    _playedDuration += chunk.audioDuration;
                    _playedBuffers.add(chunk);
                }
                // Cleared after conversion so that no buffer is stamped twice.
                _playingBuffers.clear();
            }
    
            return ret;
        }

        @Override
        public AudioChunk getPlayedAudio() {
            // Returns null when nothing is pending; callers loop until they get null.
            return !_playedBuffers.isEmpty() ? _playedBuffers.remove() : null;
        }

        @Override
        public boolean isStalled() {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStalled(_player);
        }

        @Override
        public void release() {
            Assert.assertTrue(_player != 0);
            NativeAudioImpl.playerDestroy(_player);
            // After release every method that asserts a non-zero handle, including a second
            // release, throws AssertionFailedError.
            _player = 0;
        }

    }

    /** Internal implementation of a NativeAudio::Recorder */
    private static final class RecorderImpl implements Recorder {

        private long _recorder;

        private final short[] _buffer;

        private final int _bufferSizeMs;

        private AudioChunk _lastChunk;

        /**
         * Constructor.
         * 
         * @param recorder Handle to native (C/C++) recorder object
         */
        private RecorderImpl(long recorder) {
            Assert.assertTrue(recorder != 0);
            _recorder = recorder;
            // The buffer size is fixed here, so every read fills this array and every chunk has
            // this length.
            int bufferSize = NativeAudioImpl.getRecorderBufferSize(_recorder);
            _buffer = new short[bufferSize];
            _bufferSizeMs = NativeAudioImpl.getRecorderBufferDuration(_recorder);
        }

        @Override
        public boolean start() {
            Assert.assertTrue(_recorder != 0);
            // The native call returns an int where 0 means success, unlike the player's boolean
            // results.
            return NativeAudioImpl.recorderStart(_recorder) == 0;
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_recorder != 0);
            return NativeAudioImpl.recorderStop(_recorder) == 0;
        }

        @Override
        public int getBufferSizeMs() {
            return _bufferSizeMs;
        }

        @Override
        public AudioChunk read() {
            Assert.assertTrue(_recorder != 0);
            // recorderRead returns the chunk timestamp; 0 is taken to mean no data, so a timestamp
            // of zero is treated the same as an empty read.
            int timestamp = NativeAudioImpl.recorderRead(_recorder, _buffer);
            if (timestamp == 0) {
                return null;
            } else {
                // A copy is needed because _buffer is overwritten by the next read while the chunk
                // may still be in use.
                short[] buffer = new short[_buffer.length];
                System.arraycopy(_buffer, 0, buffer, 0, buffer.length);
                final AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, buffer, timestamp);
                if (_lastChunk != null) {
                    // Each chunk should start where the previous one ended; a gap or overlap is
                    // only logged and the chunk is still returned.
                    if (_lastChunk.audioEndTimestamp != timestamp) {
                        Logger.warn(this, "Audio timestamp mismatch: "
                                + _lastChunk.audioEndTimestamp + " != " + timestamp);
                    }
                }
                _lastChunk = chunk;
                return chunk;
            }
        }

        @Override
        public void release() {
            Assert.assertTrue(_recorder != 0);
            NativeAudioImpl.recorderDestroy(_recorder);
            _recorder = 0;
        }

    }

    // ============================ JNI (C/C++) methods ============================

    static native long audioCreate();

    static native void audioDestroy(long audio);

    /**
     * Both create methods in this class pass 400 as requestSizeMs.
     */
    static native long recorderCreate(long audio, int sampleRate, int requestSizeMs);

    static native void recorderDestroy(long recorder);

    static native int getRecorderBufferSize(long recorder);

    static native int getRecorderBufferDuration(long recorder);

    static native int recorderStart(long recorder);

    static native int recorderStop(long recorder);

    static native int recorderRead(long recorder, short[] buffer);

    static native long playerCreate(long audio, int sampleRate, int requestSizeMs);

    static native void playerDestroy(long player);

    static native boolean playerStart(long player);

    static native boolean playerStop(long player);

    static native int playerWrite(long player, short[] buffer);

    static native boolean playerHasStartTime(long player);

    static native int getPlayerStartTime(long player);

    static native boolean playerStalled(long player);

    // ============================ END of JNI methods ============================

    @Override
    public boolean initialize() {
        // Calling initialize again destroys the earlier native audio object before creating its
        // replacement.
        if (_audio != 0) {
            audioDestroy(_audio);
        }
        _audio = audioCreate();
        // Returns false when the native side could not create the audio object.
        return _audio != 0;
    }

    @Override
    public void release() {
        // Recorders and players created earlier hold their own handles and are not released here.
        if (_audio != 0) {
            audioDestroy(_audio);
            _audio = 0;
        }
    }

    @Override
    public Recorder createRecorder(int sampleRate) {
        Recorder ret = null;
        if (_audio != 0) {
            // The native result is wrapped only when non-zero, since the RecorderImpl constructor
            // asserts a non-zero handle.
            long recorder = recorderCreate(_audio, sampleRate, 400);
            if (recorder != 0) {
                ret = new RecorderImpl(recorder);
            }
        }
        return ret;
    }

    @Override
    public Player createPlayer(int sampleRate) {
        if (_audio != 0) {
            // Same 400 ms request size as the recorder; a zero handle yields null rather than a
            // PlayerImpl whose constructor would assert.
            long player = playerCreate(_audio, sampleRate, 400);
            if (player != 0) {
                return new PlayerImpl(player);
            }
        }
        return null;
    }

}
