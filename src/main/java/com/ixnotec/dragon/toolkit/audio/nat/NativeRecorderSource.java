/*
 * Polls a NativeAudio.Recorder and forwards each chunk to RecorderSource callbacks.
 * startRecordingInternal creates and starts the recorder, then posts a Runnable on a Handler for
 * the current thread that reads until no chunk is available and reposts itself every half buffer
 * duration while recording. The Runnable stops once _recorder no longer refers to the recorder it
 * was posted for. stopRecordingInternal drains the remaining chunks, stops and releases the
 * recorder, and reports the source closed.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Implementation of a recorder source that uses {@link NativeAudio} for recording.
 */
class NativeRecorderSource extends RecorderSource<AudioChunk> {

    private final NativeAudio _audio;

    private NativeAudio.Recorder _recorder;

    private boolean _recording;

    private boolean _started;

    /**
     * Constructor.
     * 
     * @param audioType Audio type
     * @param nativeAudio Reference to native audio object
     * @param workerThreadHandler Worker thread handler
     */
    NativeRecorderSource(AudioType audioType, NativeAudio nativeAudio,
            NMTHandler workerThreadHandler) {
        super(audioType, workerThreadHandler);
        _audio = nativeAudio;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16
                && audioType.frequency == 16000;
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        boolean ret = true;
        // Only one recorder may be active at a time; a second start fails and the active one is
        // left unchanged.
        if (_recorder != null) {
            Logger.error(this, "Recorder already active");
            ret = false;
        } else {
            _recorder = _audio.createRecorder(audioType.frequency);
            if (_recorder == null) {
                // Returns before _recording is set, so a later stop does nothing.
                return false;
            }
            final NativeAudio.Recorder recorder = _recorder;
            final int bufferSizeMs = _recorder.getBufferSizeMs();
            final Handler handler = new Handler();
            // The result of start is not checked; _recording becomes true either way.
            _recorder.start();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Comparing the captured recorder with the field ends the loop after stop sets
                    // _recorder to null, and keeps an old Runnable from reading a recorder created
                    // by a later start.
                    while (recorder == _recorder) {
                        AudioChunk buffer = _recorder.read();
                        if (buffer != null) {
                            if (!_started) {
                                _started = true;
                                handleStarted();
                            }
                            handleNewAudio(buffer);
                        }
                        if (buffer == null) {
                            if (_recording) {
                                // A buffer duration of 400 ms gives a poll every 200 ms, so the
                                // native buffer is read before it fills.
                                handler.postDelayed(this, bufferSizeMs / 2);
                            }
                            break;
                        }
                    }
                }
            }, bufferSizeMs / 2);
            _recording = true;
        }
        return ret;
    }

    @Override
    protected void stopRecordingInternal() {
        if (_recording) {
            AudioChunk buffer;
            do {
                // Draining first lets audio recorded before the stop reach handleNewAudio before
                // the recorder is released.
                buffer = _recorder.read();
                if (buffer != null) {
                   handleNewAudio(buffer);
                }
            } while(buffer != null);
            _recorder.stop();
            _recorder.release();
            _recorder = null;
            _recording = false;

            // Reported only when a recording was active.
            handleSourceClosed();
        }
    }

}
