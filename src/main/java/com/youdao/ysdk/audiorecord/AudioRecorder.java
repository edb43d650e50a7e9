/*
 * Built through its Builder with a file path, an optional listener and an optional time limit.
 * start opens the file, reserves space for the header, starts the platform recorder and hands
 * reading to a worker thread. The worker writes raw PCM, paces itself against the clock, and stops
 * on the volatile recording flag or the limit. When its loop ends, the worker goes back and writes
 * the 44-byte WAV header using the byte count it wrote. stop clears the flag, waits briefly for
 * the worker, then stops and releases the recorder; a stop with no earlier start does nothing.
 */
package com.youdao.ysdk.audiorecord;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16 kHz, mono, 16 bit) until stop() or the maximum time.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * Mono 16-bit samples take 2 bytes each: 16000 × 2 / 1000 = 32 bytes per millisecond.
     */
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

    private final String path;
    private final AudioRecord.OnInfoListener onInfoListener;
    private final int maxTime;
    private android.media.AudioRecord record;
    private Thread thread;
    /**
     * Written by stop() on the caller's thread and by the worker when the limit is reached; read
     * by the worker's loop.
     */
    private volatile boolean recording;

    private AudioRecorder(Builder builder) {
        path = builder.path;
        onInfoListener = builder.onInfoListener;
        maxTime = builder.maxTime;
    }

    public synchronized void start() throws IOException {
        // At least 2048 bytes, or the device's minimum if that is larger.
        final int bufferSize = Math.max(2048, android.media.AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final RandomAccessFile out = new RandomAccessFile(path, "rw");
        // Truncation drops any older file at this path before new data is written.
        out.setLength(0);
        // 44 zero bytes hold the place of the header. It is filled in only once the data length is
        // known.
        out.write(new byte[44]);
        record = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        recording = true;
        // A local copy, because stop() sets the field to null while the worker may still be
        // reading.
        final android.media.AudioRecord source = record;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                long start = System.currentTimeMillis();
                long total = 0;
                try {
                    while (recording) {
                        long elapsed = System.currentTimeMillis() - start;
                        // A maxTime of 0 or less means no limit. With 60000 the worker stops after
                        // one minute and reports the info code with maxTime.
                        if (maxTime > 0 && elapsed >= maxTime) {
                            recording = false;
                            if (onInfoListener != null) {
                                onInfoListener.onInfo(AudioRecord.INFO_MAX_DURATION_REACHED, maxTime);
                            }
                            break;
                        }
                        // At 100 ms elapsed, up to 3200 bytes are allowed. Beyond that the worker
                        // waits 10 ms before reading again.
                        if (total > elapsed * BYTES_PER_MS) {
                            // Never ahead of real time, whatever the source delivers.
                            Thread.sleep(10);
                            continue;
                        }
                        // Blocks until audio arrives. A result of 0 or a negative error code
                        // writes nothing.
                        int read = source.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            total += read;
                        }
                    }
                    // The header is written after the loop, with the final count of data bytes.
                    writeHeader(out, total);
                    out.close();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder");
        thread.start();
    }

    public synchronized void stop() {
        // A null recorder means start never ran or stop already ran, so a second stop returns
        // here.
        if (record == null) {
            return;
        }
        recording = false;
        try {
            // Waits up to 2 seconds for the worker to write the header, then stops the recorder.
            thread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        }
        record.stop();
        record.release();
        record = null;
    }

    private static void writeHeader(RandomAccessFile out, long dataLength) throws IOException {
        // RandomAccessFile writes big-endian and WAV is little-endian, so every number goes
        // through reverseBytes.
        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF size is the 36 header bytes after this field plus the data. One second of audio
        // is 32000 bytes, which gives 32036.
        out.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
        out.writeBytes("WAVEfmt ");
        // fmt chunk: size 16, format 1 (PCM), 1 channel, 16000 Hz, 32000 bytes per second, 2-byte
        // frames, 16 bits.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        // The data chunk's size is the number of PCM bytes the worker wrote.
        out.writeInt(Integer.reverseBytes((int) dataLength));
    }

    /**
     * Only the path is required. maxTime defaults to 0, which means no limit, and the listener may
     * stay null.
     */
    public static class Builder {
        private final String path;
        private AudioRecord.OnInfoListener onInfoListener;
        private int maxTime;

        public Builder(String path) {
            this.path = path;
        }

        public Builder setOnInfoListener(AudioRecord.OnInfoListener listener) {
            onInfoListener = listener;
            return this;
        }

        public Builder setMaxTime(int maxTime) {
            this.maxTime = maxTime;
            return this;
        }

        public AudioRecorder create() {
            return new AudioRecorder(this);
        }
    }
}
