/*
 * Stand-in for the iFlytek speech SDK's dictation recognizer (com.iflytek.cloud), whose engine is a
 * native library behind a cloud service. It records from the microphone (android.media.AudioRecord,
 * 16 kHz mono PCM), reports the volume, writes the recording as a WAV file to the "asr_audio_path"
 * parameter and, when stopped, gives the text of stubs.speech.SpeechRule in the SDK's dictation
 * JSON ({"sn":1,"ls":true,"ws":[{"cw":[{"w":..,"sc":0}]},..]}). Callbacks run on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.speech.SpeechRule;

public class SpeechRecognizer {

    /** The SDK's code for a recorder that does not start. */
    public static final int ERROR_AUDIO_RECORD = 20006;
    private static final int RATE = 16000;

    private static SpeechRecognizer recognizer;

    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean listening;
    private volatile boolean cancelled;

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    /**
     * Every key is stored and reported as accepted, but only language and asr_audio_path are read
     * back. Accent, result_type and the app id change nothing in this stub, unlike the SDK.
     */
    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public int startListening(final RecognizerListener listener) {
        cancel();
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        boolean started = record.getState() == AudioRecord.STATE_INITIALIZED;
        if (started) {
            try {
                record.startRecording();
                started = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            } catch (IllegalStateException e) {
                started = false;
            }
        }
        if (!started) {
            record.release();
            main.post(() -> listener.onError(new SpeechError(ERROR_AUDIO_RECORD, "启动录音失败")));
            return ERROR_AUDIO_RECORD;
        }
        listening = true;
        cancelled = false;
        final String language = params.get(SpeechConstant.LANGUAGE);
        final String audioPath = params.get(SpeechConstant.ASR_AUDIO_PATH);
        main.post(listener::onBeginOfSpeech);
        // The text comes from SpeechRule, not from the recorded audio. This stub does no
        // end-of-speech detection: recording runs until stopListening, cancel or 60 seconds of
        // samples, where the SDK can end a session itself after trailing silence.
        new Thread(() -> {
            short[] pcm = new short[RATE * 60];
            int length = 0;
            short[] frame = new short[320];
            long start = System.currentTimeMillis();
            while (listening && length + frame.length <= pcm.length) {
                // A microphone gives its samples in real time.
                long wait = start + length * 1000L / RATE - System.currentTimeMillis();
                if (wait > 0) {
                    sleep(wait);
                }
                int read = record.read(frame, 0, frame.length);
                if (read <= 0) {
                    sleep(10);
                    continue;
                }
                System.arraycopy(frame, 0, pcm, length, read);
                final int volume = SpeechRule.volume(pcm, length, read);
                length += read;
                main.post(() -> listener.onVolumeChanged(volume, null));
            }
            record.stop();
            record.release();
            listening = false;
            if (cancelled) {
                return;
            }
            if (audioPath != null) {
                writeWav(new File(audioPath), pcm, length);
            }
            // Exactly one onResult is made, with isLast true, where the SDK may deliver one
            // dictation as several results.
            final String json = toJson(SpeechRule.words(pcm, length, language), SpeechRule.isChinese(language));
            main.post(() -> {
                listener.onEndOfSpeech();
                listener.onResult(new RecognizerResult(json), true);
            });
        }, "iflytek-stand-in").start();
        return 0;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        cancelled = true;
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String toJson(String[] words, boolean chinese) {
        try {
            JSONArray ws = new JSONArray();
            for (int i = 0; i < words.length; i++) {
                JSONObject cw = new JSONObject().put("w", (i > 0 && !chinese ? " " : "") + words[i]).put("sc", 0);
                ws.put(new JSONObject().put("bg", i).put("cw", new JSONArray().put(cw)));
            }
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 16 kHz mono 16-bit PCM in a RIFF WAVE file. */
    private static void writeWav(File file, short[] pcm, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + length * 2);
        int dataSize = length * 2;
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, RATE, 4);
        writeInt(out, RATE * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, dataSize, 4);
        for (short s : Arrays.copyOf(pcm, length)) {
            writeInt(out, s, 2);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
