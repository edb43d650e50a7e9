/*
 * Plays queued Audio one at a time. enqueue and play both call startNext, which starts a thread
 * only when playing is on, no thread is running and the queue is not empty. Each thread writes its
 * Audio to a new AudioTrack and, when done, clears _thread under the player's lock and calls
 * startNext again, which chains the queue. The listener is told on the main looper before and
 * after each Audio.
 */
package com.ixnotec.speechkit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the session's AudioPlayer: the queued Audio is written to an AudioTrack (16 kHz mono
 * PCM) on a worker thread, and the listener hears of each one on the main thread.
 */
class AudioPlayerFactory {

    /**
     * Created lazily on the first instance() call and shared afterwards.
     */
    private static AudioPlayerFactory _instance;

    public static AudioPlayerFactory instance() {
        if (_instance == null) {
            _instance = new AudioPlayerFactory();
        }
        return _instance;
    }

    public AudioPlayer buildAudioPlayer() {
        return new TrackPlayer();
    }

    private static class TrackPlayer implements AudioPlayer {

        private final Deque<Audio> _queue = new ArrayDeque<Audio>();
        private final Handler _main = new Handler(Looper.getMainLooper());
        private Listener _listener;
        /**
         * Set by play; until then, enqueued Audio only waits in the queue.
         */
        private boolean _playing;
        /**
         * Non-null while an Audio is being written; this is what limits playback to one thread at
         * a time.
         */
        private Thread _thread;

        @Override
        public synchronized void play() {
            _playing = true;
            startNext();
        }

        @Override
        public synchronized void enqueue(Audio audio) {
            _queue.add(audio);
            startNext();
        }

        @Override
        public synchronized void setListener(Listener listener) {
            _listener = listener;
        }

        private synchronized void startNext() {
            if (!_playing || _thread != null || _queue.isEmpty()) {
                return;
            }
            // Audio is taken in FIFO order, so the first Audio enqueued plays first.
            final Audio audio = _queue.poll();
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    notifyListener(audio, true);
                    writeTrack(audio);
                    notifyListener(audio, false);
                    // Clearing _thread and starting the next Audio under one lock stops a
                    // concurrent enqueue from starting a second thread in between.
                    synchronized (TrackPlayer.this) {
                        _thread = null;
                        startNext();
                    }
                }
            }, "speechkit-player");
            _thread.start();
        }

        private void writeTrack(Audio audio) {
            // 3200 bytes is the floor: 16000 samples/s × 2 bytes × 0.1 s, which is 100 ms of mono
            // 16-bit audio.
            int size = Math.max(AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 3200);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            try {
                track.play();
                int written = 0;
                // Chunks may still arrive while this loop runs, so it polls. Each pass writes only
                // chunks from index written onward. It ends once the Audio is completed and no
                // chunk arrived since the snapshot; otherwise it sleeps 20 ms and checks again.
                while (true) {
                    java.util.List<AudioChunk> chunks = audio.getChunks();
                    for (int i = written; i < chunks.size(); i++) {
                        AudioChunk chunk = chunks.get(i);
                        // Chunks without samples are skipped, but they still count toward written.
                        if (chunk.audioShorts != null) {
                            track.write(chunk.audioShorts, 0, chunk.audioShorts.length);
                        }
                    }
                    written = chunks.size();
                    if (audio.isCompleted() && written == audio.getChunks().size()) {
                        break;
                    }
                    Thread.sleep(20);
                }
                track.stop();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The track is released in finally without calling
                // stop, and the finish notification still follows.
                Thread.currentThread().interrupt();
            } finally {
                track.release();
            }
        }

        private void notifyListener(final Audio audio, final boolean begin) {
            // Posting to the main looper keeps each begin before its finish. The listener is read
            // under the lock when the runnable runs, not when it is posted, and a null listener
            // drops the event.
            _main.post(new Runnable() {
                @Override
                public void run() {
                    Listener listener;
                    synchronized (TrackPlayer.this) {
                        listener = _listener;
                    }
                    if (listener != null) {
                        if (begin) {
                            listener.onBeginPlaying(TrackPlayer.this, audio);
                        } else {
                            listener.onFinishedPlaying(TrackPlayer.this, audio);
                        }
                    }
                }
            });
        }
    }
}
