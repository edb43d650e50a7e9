/*
 * Feeds queued 16 kHz PCM samples to a NativeAudio.Player and reports progress through PlayerSink
 * callbacks. startPlayingInternal creates and starts the player, then posts a self-rescheduling
 * Runnable on a Handler for the current thread's looper that calls tryWrite every 200 ms, or every
 * 400 ms once no more audio is expected and nothing was written. newChunksInternal queues chunks
 * and writes at once; tryWrite pushes buffers until the player refuses, asks for more audio when
 * the queue drains, reports the start once and forwards played chunks. Playback stops when no more
 * audio is expected, the queue is empty and the player reports being stalled.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a player sink that uses {@link NativeAudio} for playback.
 */
class NativePlayerSink extends PlayerSink {

    /** How many milliseconds of audio to request from the player, and play */
    private static final int REQUEST_SIZE_MS = 400;

    private final NativeAudio _audio;

    /**
     * Null whenever no player is active.
     */
    private NativeAudio.Player _player;

    /**
     * Sample arrays not yet accepted by the player; the head may be the remainder of a partly
     * written buffer.
     */
    private final LinkedList<short[]> _buffers;

    /**
     * Set on the first write that the player accepts and not reset in this class, so handleStarted
     * fires at most once per sink.
     */
    private boolean _started;

    private boolean _playing;

    /**
     * Set by handleNoMore once the upstream signals that no more chunks will come.
     */
    private boolean _noMore;

    /**
     * Constructor.
     * 
     * @param audioType Audio type
     * @param audio Reference to native audio object
     * @param workerThreadHandler Worker thread handler
     */
    NativePlayerSink(AudioType audioType, NativeAudio audio, NMTHandler workerThreadHandler) {
        super(audioType, workerThreadHandler);
        _audio = audio;
        _buffers = new LinkedList<short[]>();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Only 16-bit PCM at 16000 Hz is accepted, matching the PCM_16k chunks the native player
        // produces.
        return audioType.encoding == AudioType.Encoding.PCM_16
                && audioType.frequency == 16000;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        boolean ret = false;
        // If a player already exists nothing changes and false is returned.
        if (_player == null) {
            _player = _audio.createPlayer(audioType.frequency);
            if (_player != null) {
                // A player that fails to start is released at once so its native handle is not
                // kept.
                if (!_player.start()) {
                    _player.release();
                    _player = null;
                } else {
                    _playing = true;
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The loop ends by not reposting itself once playback stops and
                            // _playing or _player changes.
                            if (_player != null && _playing) {
                                boolean wrote = tryWrite();

                                if (_playing) {
                                    // With nothing written, no more input and an empty queue,
                                    // handleNoMore may stop playback; if it does not, the check
                                    // repeats every 400 ms until the player stalls.
                                    if (!wrote && _noMore && _buffers.isEmpty()) {
                                        handleNoMore();
                                        if (_playing) {
                                            handler.postDelayed(this, REQUEST_SIZE_MS);
                                        }
                                    } else {
                                        // Polling at half the request size tops the player up
                                        // before 400 ms of audio can run out.
                                        handler.postDelayed(this, REQUEST_SIZE_MS / 2);
                                    }
                                }
                            }
                        }
                    });
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    protected void stopPlayingInternal() {
        // Does nothing unless playing, so handleStopped is reported once per playback.
        if (_playing) {
            _player.stop();
            _player.release();
            _player = null;
            _playing = false;

            handleStopped();
        }
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            // Empty chunks are dropped with a warning instead of being queued.
            if (chunk.audioShorts.length > 0) {
                _buffers.add(chunk.audioShorts);
            } else {
                Logger.warn(this, "Skipping empty audio chunk");
            }
        }
        // Writes at once rather than waiting for the next poll.
        tryWrite();
    }

    @Override
    protected void noNewChunksInternal() {
        if (_playing) {
            handleNoMore();
        }
    }

    private boolean tryWrite() {
        boolean ret = false;
        if (_playing) {
            int written = 0;
            while (!_buffers.isEmpty()) {
                short[] buffer = _buffers.remove();
                // A negative result drops the removed buffer and ends the loop; zero means the
                // player is full and the buffer goes back at the front.
                int ret2 = _player.write(buffer);
                if (ret2 < 0) {
                    Logger.error(this, "Error writing audio buffer");
                    break;
                } else if (ret2 == 0) {
                    // Nothing was written, put buffer back in list
                    if (buffer.length > 0) {
                        _buffers.addFirst(buffer);
                    }
                    break;
                } else {
                    written += ret2;
                    // Are there still audio data to be played back?
                    if (ret2 < buffer.length) {
                        // Put the unwritten rest back at the front of the list
                        short[] newBuffer = new short[buffer.length - ret2];
                        System.arraycopy(buffer, ret2, newBuffer, 0, newBuffer.length);
                        _buffers.addFirst(newBuffer);
                        break;
                    }
                }
            }
            // True when any samples were accepted during this call.
            ret = written > 0;

            // Do we need to ask for more audio ?
            if (_buffers.isEmpty()) {
                // Requests another 400 ms of audio once nothing is queued, so the upstream refills
                // before the player runs dry.
                handleAudioNeeded(REQUEST_SIZE_MS);
            }

            // Did we start playing ?
            if (!_started && ret) {
                _started = true;
                handleStarted();
            }

            // Do we have any PlayedChunks ?
            if (_player != null) {
                ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
                AudioChunk chunk = null;
                do {
                    chunk = _player.getPlayedAudio();

                    if (chunk != null) {
                        chunks.add(chunk);
                    }
                } while (chunk != null);
                if (!chunks.isEmpty()) {
                    handleChunksPlayed(chunks);
                }
            }
        }
        return ret;
    }

    private void handleNoMore() {
        _noMore = true;
        // Stops only when the player has run out of audio and nothing is queued; otherwise the
        // poll loop checks again later.
        if (_player.isStalled() && _buffers.isEmpty()) {
            stopPlayingInternal();
        }
    }

}
