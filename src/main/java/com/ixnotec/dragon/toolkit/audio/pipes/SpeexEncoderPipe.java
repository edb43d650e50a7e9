package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk.SpeechStatus;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Encoder pipe with voice activity detection. The Speex codec itself is native and not part of
 * this build: audio passes through as 16-bit PCM. The detection marks each chunk SPEECH from the
 * start of speech until enough silence follows it, NO_SPEECH otherwise.
 */
public class SpeexEncoderPipe extends SimplePipe<AudioChunk> {

    /** Unit of the detection lengths, in milliseconds. */
    private static final int FRAME_MS = 20;

    private final boolean _vadEnabled;
    private final int _startSpeechMs;
    private final int _endSilenceMs;

    private boolean _inSpeech;
    private int _speechMs;
    private int _silenceMs;

    public SpeexEncoderPipe() {
        // All zeros leave detection off, so chunks pass through unchanged.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * @param vad 1 turns voice activity detection on
     * @param startFrames frames (20 ms) of speech in a row that start speech
     * @param endFrames frames (20 ms) of silence after speech that end it
     * The other values are codec tuning of the native encoder and are not used here.
     */
    public SpeexEncoderPipe(int vad, int complexity, int beginLength, int quality, int startFrames, int variableBitrate,
            int endFrames, int noiseFloor, int threshold) {
        super(null);
        // Only the value 1 turns detection on.
        _vadEnabled = vad == 1;
        // For example, startFrames 5 needs 100 ms of loud audio in a row before speech starts.
        _startSpeechMs = startFrames * FRAME_MS;
        _endSilenceMs = endFrames * FRAME_MS;
    }

    @Override
    protected AudioChunk processChunk(AudioChunk chunk) {
        // With detection off, or for encoded chunks, the input chunk is returned as is, status
        // included.
        if (!_vadEnabled || chunk.audioShorts == null) {
            return chunk;
        }
        // Uses the same energy measure and threshold as AudioEnergyCalculatorPipe.
        boolean loud = AudioEnergyCalculatorPipe.energyDb(chunk.audioShorts) > AudioEnergyCalculatorPipe.SPEECH_ENERGY_DB;
        if (loud) {
            _speechMs += chunk.audioDuration;
            _silenceMs = 0;
            // With 0 start frames, the first loud chunk starts speech.
            if (!_inSpeech && _speechMs >= _startSpeechMs) {
                _inSpeech = true;
            }
        } else {
            _silenceMs += chunk.audioDuration;
            if (!_inSpeech) {
                // Before speech starts, any quiet chunk restarts the count, so the loud run must
                // be unbroken.
                _speechMs = 0;
            } else if (_silenceMs >= _endSilenceMs) {
                // For example, endFrames 10 needs 200 ms of quiet in a row. A loud chunk resets
                // the silence count.
                _inSpeech = false;
                _speechMs = 0;
            }
        }
        // A new chunk is built because the status is final. It shares the input's sample array.
        return new AudioChunk(chunk.audioType, chunk.audioShorts, chunk.audioTimestamp,
                _inSpeech ? SpeechStatus.SPEECH : SpeechStatus.NO_SPEECH);
    }

    public void release() {
        // Closes the pipe and notifies its sinks if a source was connected.
        disconnectAudioSource();
    }
}
