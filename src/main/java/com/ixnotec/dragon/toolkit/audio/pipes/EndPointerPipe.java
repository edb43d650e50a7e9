package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk.SpeechStatus;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

/**
 * Passes audio through and tells its listener where speech starts and ends, from the speech
 * status that an upstream detector put on the chunks.
 */
public class EndPointerPipe extends SimplePipe<AudioChunk> {

    private final SpeechDetectionListener _listener;
    private boolean _started;
    private boolean _ended;

    public EndPointerPipe(SpeechDetectionListener listener) {
        super(null);
        _listener = listener;
    }

    @Override
    protected AudioChunk processChunk(AudioChunk chunk) {
        // Start is reported on the first SPEECH chunk, and end only on the first NO_SPEECH chunk
        // after it. UNKNOWN changes nothing. Neither flag is ever reset, so one pipe reports at
        // most one start and one end.
        if (!_started && chunk.audioSpeechStatus == SpeechStatus.SPEECH) {
            _started = true;
            if (_listener != null) {
                _listener.onStartOfSpeech();
            }
        } else if (_started && !_ended && chunk.audioSpeechStatus == SpeechStatus.NO_SPEECH) {
            _ended = true;
            if (_listener != null) {
                _listener.onEndOfSpeech();
            }
        }
        return chunk;
    }
}
