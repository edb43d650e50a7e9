/*
 * Records 16-bit PCM from an Android AudioRecord and delivers it in fixed-length chunks through
 * RecorderSource's handleNewAudio, each wrapped by the subclass's createNewAudioChunk with a
 * timestamp. startRecordingInternal maps the requested frequency to a sample rate, sizes the
 * buffers, and drives reads from marker notifications, backed by a Handler-posted runnable that
 * keeps reading if notifications stop arriving. The _done flag is the shared stop signal: cleanup
 * sets it, and every read path checks it, so no chunk is produced after a stop or a failed read.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import junit.framework.Assert;

/**
 * Audio source that streams audio from the microphone.
 */
public abstract class MicrophoneRecorderSourceBase<AudioChunkType extends AbstractAudioChunk> extends
        RecorderSource<AudioChunkType> {

    /**
     * channelConfig is passed to AudioRecord while channelCount scales both the byte buffer size
     * and the per-read sample count, so the two describe the same channel layout.
     */
    protected int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    protected int channelCount = 1;

    private static final int PCM_8K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_11K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_16K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_22K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_44K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_48K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * At 16 kHz mono a 20 ms chunk is 20 * 16000 * 1 / 1000 = 320 samples per read.
     */
    private static final int PCM_CHUNK_LENGTH_IN_MILLISECS = 20;
    private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    private final int _bufferLengthInMs;
    private final int _chunkLengthInMs;

    private int _sourceType;
    private int _readBufferSize;
    private AudioRecord _recorder;
    private AudioType _audioType;
    private boolean _done;
    private int _totalRead;
    private long _startTimestamp;
    private Handler _fallbackReadHandler;
    private Runnable _fallBackReadRunnable;

    /**
     * Every other constructor funnels here; a null handler makes RecorderSource allocate its own
     * worker thread, on which startRecordingInternal and stopRecordingInternal then run.
     */
    protected MicrophoneRecorderSourceBase(int sourceType, AudioType audioType, int bufferLengthInMs,
            int chunkLengthInMs, NMTHandler workerThreadHandler) {
        super(audioType, workerThreadHandler);
        Checker.checkArgForCondition("bufferLengthInMs", "stricly greater than 0", bufferLengthInMs > 0);
        _sourceType = sourceType;
        _bufferLengthInMs = bufferLengthInMs;
        _chunkLengthInMs = chunkLengthInMs;
    }

    protected MicrophoneRecorderSourceBase(AudioType audioType) {
        this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
    }

    protected MicrophoneRecorderSourceBase(int sourceType, AudioType audioType) {
        this(sourceType, audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
    }

    protected MicrophoneRecorderSourceBase(AudioType audioType, NMTHandler workerThreadHandler) {
        this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, workerThreadHandler);
    }

    /**
     * Instantiates a new MicrophoneRecorderSource instance.
     * 
     * @param audioType Audio format for the recording source.
     * @param bufferLengthInMs Initialization buffer length in ms.
     * @param workerThreadHandler Worker thread in which to stream audio data
     */
    protected MicrophoneRecorderSourceBase(AudioType audioType, int bufferLengthInMs, NMTHandler workerThreadHandler) {
        this(DEFAULT_AUDIO_SOURCE, audioType, bufferLengthInMs, workerThreadHandler);
    }

    /**
     * Instantiates a new MicrophoneRecorderSource instance.
     * 
     * @param sourceType Type of audio source to get audio recording from
     * @param audioType Audio format for the recording source.
     * @param bufferLengthInMs Initialization buffer length in ms.
     * @param workerThreadHandler Worker thread in which to stream audio data
     */
    protected MicrophoneRecorderSourceBase(int sourceType, AudioType audioType, int bufferLengthInMs,
            NMTHandler workerThreadHandler) {
        this(sourceType, audioType, bufferLengthInMs, PCM_CHUNK_LENGTH_IN_MILLISECS, workerThreadHandler);
    }

    /**
     * Runs on the worker thread; returning false makes RecorderSource call
     * handleSourceClosed(false), which reports onError to the listener.
     */
    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        boolean returnValue;
        int audioFormat = PCM_16K_AUDIO_FORMAT;
        int sampleRateInHz = 44100;
        int sampleSizeInBytes = 2;

        // isCodecSupported already rejects other encodings when RecorderSource is constructed, so
        // this only restates that rule.
        Assert.assertTrue(audioType.encoding == Encoding.PCM_16);

        _done = false;
        _audioType = audioType;
        _totalRead = 0;

        // Every branch overwrites the initial values; any frequency not listed falls to 16000 Hz,
        // so a requested 16000 or 32000 both record at 16000.
        if (audioType.frequency == 8000) {
            audioFormat = PCM_8K_AUDIO_FORMAT;
            sampleRateInHz = 8000;
            sampleSizeInBytes = 2;
        } else if (audioType.frequency == 11025) {
            audioFormat = PCM_11K_AUDIO_FORMAT;
            sampleRateInHz = 11025;
            sampleSizeInBytes = 2;
        } else if (audioType.frequency == 22050) {
            audioFormat = PCM_22K_AUDIO_FORMAT;
            sampleRateInHz = 22050;
            sampleSizeInBytes = 2;
        } else if (audioType.frequency == 44100) {
            audioFormat = PCM_44K_AUDIO_FORMAT;
            sampleRateInHz = 44100;
            sampleSizeInBytes = 2;
        } else if (audioType.frequency == 48000) {
            audioFormat = PCM_48K_AUDIO_FORMAT;
            sampleRateInHz = 48000;
            sampleSizeInBytes = 2;
        } else {
            audioFormat = PCM_16K_AUDIO_FORMAT;
            sampleRateInHz = 16000;
            sampleSizeInBytes = 2;
        }

        // Buffer size in bytes, e.g. 2 bytes * 16000 Hz * 400 ms * 1 channel / 1000 = 12800 bytes.
        int minBufferSizeInBytes = getBufferSizeInBytes(sampleSizeInBytes, sampleRateInHz, _bufferLengthInMs);
        // Counted in shorts, not bytes, because reads fill a short array; integer division
        // truncates, e.g. 20 * 11025 / 1000 gives 220 instead of 220.5.
        _readBufferSize = _chunkLengthInMs * sampleRateInHz * channelCount / 1000;
        // The size is only ever raised to the platform minimum, never lowered.
        minBufferSizeInBytes = getAdjustedBufferSizeInBytes(minBufferSizeInBytes, sampleRateInHz, channelConfig,
                audioFormat);

        _recorder = new AudioRecord(_sourceType, sampleRateInHz, channelConfig, audioFormat, minBufferSizeInBytes);

        if (_recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.error(this, "startRecordingInternal() instantiate AudioRecord failed!!!");
            // cleanup releases the recorder and sets _done, so the stop path later does nothing.
            cleanup();
            returnValue = false;
        } else {
            // Notification marker at half a read chunk; it is ok here to drop or underestimate if there are
            // decimal points
            final int notificationMarkerPosition = _readBufferSize / 2;
            // Half a chunk period, e.g. 10 ms for 20 ms chunks.
            final int fallbackReadPeriod = _chunkLengthInMs / 2;
            // A no-argument Handler binds to the looper of the thread running this method, so
            // fallback reads run on that same thread.
            _fallbackReadHandler = new Handler();
            // Periodic read used when the audio system stops delivering marker notifications
            _fallBackReadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checking _done ends the self-reposting loop once cleanup has run.
                    if (!_done) {
                        Logger.verbose(this, "Android audio system notifications stopped, execute periodic read.");
                        _recorder.setNotificationMarkerPosition(notificationMarkerPosition);
                        AudioChunkType buf = readBuffer();
                        if (buf != null) {
                            handleNewAudio(buf);
                        }
                        // Reposting itself keeps reads going every fallbackReadPeriod for as long
                        // as marker notifications are absent.
                        _fallbackReadHandler.postDelayed(this, fallbackReadPeriod);
                    }
                }
            };

            OnRecordPositionUpdateListener readListener = new OnRecordPositionUpdateListener() {
                // Ensures handleStarted is sent once, on the first non-null chunk; the fallback
                // path never sends it.
                private boolean _started = false;

                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                }

                @Override
                public void onMarkerReached(AudioRecord recorder) {
                    if (!_done) {
                        Logger.verbose(this, "Android audio system onMarkerReached invoked");
                        // Removing the pending fallback and reposting it at the end makes it a
                        // watchdog that fires only when no marker arrives within
                        // fallbackReadPeriod.
                        _fallbackReadHandler.removeCallbacks(_fallBackReadRunnable);
                        recorder.setNotificationMarkerPosition(notificationMarkerPosition);
                        AudioChunkType buf = readBuffer();
                        if (buf != null) {
                            if (!_started) {
                                _started = true;
                                handleStarted();
                            }
                            handleNewAudio(buf);
                        }
                        _fallbackReadHandler.postDelayed(_fallBackReadRunnable, fallbackReadPeriod);
                    }
                }
            };

            _recorder.setRecordPositionUpdateListener(readListener);
            _recorder.startRecording();
            // Calling the listener directly performs the first read at once and arms both the
            // marker and the fallback timer.
            readListener.onMarkerReached(_recorder);

            returnValue = true;
        }

        return (returnValue);
    }

    /**
     * Flushes one last chunk, then closes with success so the listener receives onStopped; after a
     * failed start or read _done is already true and this does nothing.
     */
    @Override
    protected void stopRecordingInternal() {
        if (!_done) {
            // Stop the periodic fallback read, then flush the remaining recorded audio
            _fallbackReadHandler.removeCallbacks(_fallBackReadRunnable);
            AudioChunkType buf = readBuffer();
            if (buf != null) {
                handleNewAudio(buf);
            }
            cleanup();
            handleSourceClosed();
        }
    }

    private int getBufferSizeInBytes(int sampleSizeInBytes, int sampleRateInHz, int bufferLengthInMs) {
        return (sampleSizeInBytes * sampleRateInHz * bufferLengthInMs * channelCount / 1000);
    }

    /**
     * getMinBufferSize reports failure as ERROR or ERROR_BAD_VALUE; in those cases the computed
     * default is kept.
     */
    private int getAdjustedBufferSizeInBytes(int defaultBufferSizeInBytes, int sampleRateInHz, int channelConfig,
            int audioFormat) {
        // Find out the minimum frame count the audio hardware can handle
        int minBufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if ((minBufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE) && (minBufferSizeInBytes != AudioRecord.ERROR)
                && (minBufferSizeInBytes > defaultBufferSizeInBytes)) {
            defaultBufferSizeInBytes = minBufferSizeInBytes;
        }

        return (defaultBufferSizeInBytes);
    }

    private void cleanup() {
        // Set first so that any marker callback or fallback runnable still pending reads nothing.
        _done = true;

        if (_recorder != null) {
            // Only stop _recorder when it was successfully initialized
            if (_recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                Logger.debug(this, "cleanup() stop _recorder.");
                _recorder.stop();
            }

            Logger.debug(this, "cleanup() release _recorder.");
            _recorder.release();
        }
    }

    /**
     * Returns null when stopped or when nothing could be read; otherwise loops until a full chunk
     * is read or read() reports an error.
     */
    private AudioChunkType readBuffer() {
        AudioChunkType returnValue = null;

        if (!_done) {
            int lenRead;

            lenRead = 0;
            int toRead = _readBufferSize;
            short buf[] = new short[_readBufferSize];

            do {
                // Each call writes at offset lenRead into the same array, so partial reads
                // accumulate.
                int read = _recorder.read(buf, lenRead, toRead);
                if (read < 0) {
                    break;
                }
                lenRead += read;
                toRead -= read;
            } while (toRead > 0);

            // Only when the very first read fails: the source closes with success false (onError),
            // and the null return makes callers skip handleNewAudio.
            if (lenRead <= 0) {
                Logger.error(this, "readBuffer() _recorder.read() didn't read any audio!!!");
                cleanup();
                handleSourceClosed(false);
            } else {
                if (lenRead < _readBufferSize) // read size which is different with expected _readBufferSize
                {
                    // _recorder.read() can read/return less audio data than expected _readBufferSize
                    Logger.warn(this, "readBuffer() _recorder.read() didn't read expected len!!! " + lenRead);
                    // Trimmed so the chunk holds only the samples actually read.
                    buf = ObjectUtils.createSubArray(buf, 0, lenRead);
                }
                if (_totalRead == 0) {
                    // First read, compute the audio start time from the end
                    _startTimestamp = SystemClock.uptimeMillis() - _audioType.getDuration(lenRead);
                }
                // Each chunk's timestamp is the start time plus the duration of all samples
                // delivered before it, so consecutive chunks are spaced by their length rather
                // than by when the reads happened.
                long timestamp = _startTimestamp + _audioType.getDuration(_totalRead);

                // Reset to 0 in startRecordingInternal, which is what makes the next first read
                // recompute the start time.
                _totalRead += lenRead;

                returnValue = createNewAudioChunk(_audioType, buf, timestamp);
            }
        }

        return (returnValue);
    }

    /**
     * Called from RecorderSource's constructor, so an encoding other than PCM_16 is rejected
     * before recording can start.
     */
    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return (audioType.encoding == Encoding.PCM_16);
    }

    /**
     * Subclasses wrap the recorded samples, already trimmed to their real length, into the chunk
     * type handed to the sink.
     */
    protected abstract AudioChunkType createNewAudioChunk(AudioType audioType, short[] buffer, long timestamp);
}
