package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * An implementation of a BufferingPipe used for tracking the duration of the audio
 * being processed and indicating in a listener callback if it exceeds a given threshold.
 */
public class TimeoutPipe<AudioChunkType extends AudioChunk> extends BufferingPipe<AudioChunkType>
{

    public TimeoutPipe(int timeoutMs, Listener listener)
    {
        super();
        // A timeout of zero or less is rejected, so the timeout can only fire after some audio has
        // been buffered.
        Checker.checkArgForCondition("timeoutMs", "greater than 0", timeoutMs > 0);
        Checker.checkArgForNull("listener", listener);

        _timeoutMs = timeoutMs;
        _listener = listener;
    }

    public interface Listener
    {

        /**
         * Called if the timeout was exceeded.  This will only be called once.
         */
        public void onTimeout();
    }

    @Override
    protected void onChunkBuffered(AudioChunkType chunk)
    {
        super.onChunkBuffered(chunk);
        // increment our measured time counter:
        _ms += chunk.audioDuration;
        // if we are over our timeout value and have not already timed out, time out:
        if (_ms >= _timeoutMs && !_timedOut) {
            _timedOut = true;
            _listener.onTimeout();
        }
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunkType> source)
    {
        // Connecting a new source resets the counter and the flag, so the timeout can fire once
        // again for each source.
        _ms = 0;
        _timedOut = false;
        super.connectAudioSource(source);
    }

    private final int _timeoutMs;
    private final Listener _listener;
    private int _ms;
    private boolean _timedOut;

}

// EOF
