package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * An audio source (similar to a RecorderSource) which emits silent PCM 16k audio chunks instead of recording.
 */
public class RecorderSourceImpersonator extends RecorderSource<AudioChunk> {

    /**
     * Set while the fake chunk loop runs; cleared only by the runnable after it delivers the final
     * chunk and reports the source closed.
     */
    private boolean _active;
    private boolean _stopping;

    public RecorderSourceImpersonator(AudioType audioType) {
        super(audioType, new HandlerOem(), null);
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        boolean started = false;

        // Only support one audio type here
        if (audioType.equals(AudioType.PCM_16k)) {
            _active = true;
            _stopping = false;

            // A fresh handler per start, so a runnable left over from an earlier start keeps
            // posting to its own handler.
            final NMTHandler fakeAudioThreadHandler = new HandlerOem();
            Runnable addFakeChunk = new Runnable() {

                @Override
                public void run() {
                    // Make up some empty audio
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, new short[160 * 2]);
                    handleNewAudio(chunk);

                    // Stopping takes effect on the next tick, so one more silent chunk is always
                    // delivered after stopRecordingInternal.
                    if (!_stopping) {
                        // Post the next fake audio bite
                        fakeAudioThreadHandler.postDelayed(this, 100L);
                    }
                    else {
                        // Tell the sink we are shutting down
                        Logger.debug(RecorderSourceImpersonator.this, "Source closed.");
                        _stopping = false;
                        _active = false;
                        RecorderSourceImpersonator.this.handleSourceClosed();
                    }
                }
            };

            // Post the first fake audio bite
            fakeAudioThreadHandler.postDelayed(addFakeChunk, 20 * 5);
            started = true;
        }

        return started;
    }

    @Override
    protected void stopRecordingInternal() {
        // Only raises a flag; the closing itself happens on the handler's thread in the chunk
        // runnable.
        _stopping = true;
    }

    @Override
    public boolean isActive() {
        return _active;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.equals(AudioType.PCM_16k);
    }
}
