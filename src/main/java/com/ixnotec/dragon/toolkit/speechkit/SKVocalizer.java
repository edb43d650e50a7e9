package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * Provides a vocalizer interface
 */
public class SKVocalizer
{
    /**
     * Listener notified when SpeechKit has finished speaking a string
     */
    public interface Listener
    {
        /**
         * @param sender
         *            The sender of the event
         * @param context
         *            The context passed to speakString() for this call to speak
         */
        void onSpeakingBegin(SKVocalizer sender, Object context);

        /**
         * Called when TTS completes or is canceled
         * 
         * @param sender
         *            The sender of the event
         * @param moreToSpeak
         *            Whether this listener will subsequently receive onSpeakingBegin() to start another TTS
         * @param error
         *            Whether TTS completed due to an error
         * @param context
         *            The context passed to speakString() for this TTS
         */
        void onSpeakingDone(SKVocalizer sender, boolean moreToSpeak, boolean error, Object context);
    }

    /**
     * Holds one queued utterance together with the caller's opaque context, which is returned in
     * listener callbacks.
     */
    private static final class TtsRequest
    {
        final String text;
        final Object context;

        public TtsRequest(String text, Object context)
        {
            this.text = text;
            this.context = context;
        }
    };

    private final LinkedList<TtsRequest> _ttsQueue;
    private final Vocalizer _vocalizer;
    private final Listener _listener;
    private PlayerSink _player;

    /**
     * Constructor
     * 
     * @param vocalizer
     *            The vocalizer used to generate the TTS
     * @param listener
     *            The listener notified of success/failure
     */
    SKVocalizer(Vocalizer vocalizer, Listener listener)
    {
        _vocalizer = vocalizer;
        _listener = listener;
        _ttsQueue = new LinkedList<TtsRequest>();
    }

    /**
     * Say a string
     * 
     * @param text
     *            The string to speak
     * @param context
     *            An application-specific context that will be passed to the SKVocalizerListener
     */
    public void speakString(String text, Object context)
    {
        Checker.checkArgForNull("text", text);

        // A request is always queued, even if speech is already playing.
        _ttsQueue.add(new TtsRequest(text, context));
        // Only start now if nothing is playing; otherwise onStopped() starts the next request.
        if (_player == null)
        {
            startNext();
        }
    }

    /**
     * Cancel the transaction
     */
    public void cancel()
    {
        cleanup();
    }

    private void cleanup()
    {
        // _vocalizer is final and only null if null was passed to the constructor.
        if (_vocalizer != null)
        {
            _vocalizer.cancelTts();
        }

        if (_player != null)
        {
            _player.disconnectAudioSource();
            // Unlike SKPrompt, this stops the player as well as disconnecting it.
            _player.stopPlaying();
            _player = null;
        }

        // Clearing the queue here means cancel() drops pending requests without any onSpeakingDone
        // for them.
        _ttsQueue.clear();
    }

    private void startNext()
    {
        if (!_ttsQueue.isEmpty())
        {
            // This captures the vocalizer that was current when the request started; the callbacks
            // compare it against the field to skip events from another instance.
            final Vocalizer vocalizer = _vocalizer;
            final TtsRequest next = _ttsQueue.remove();

            AudioSource<AudioChunk> ttsSource = _vocalizer.generateTts(next.text, new Vocalizer.TtsListener()
            {
                @Override
                public void ttsGenerationStarted(String text, Object context, Vocalizer vocalizer)
                {
                    if (_vocalizer != vocalizer)
                    {
                        // dropped the previous instance
                    }
                }

                @Override
                public void ttsGenerationFinished(String text, Object context, Vocalizer vocalizer, boolean success)
                {
                    if (_vocalizer != vocalizer)
                    {
                        // dropped the previous instance
                    }
                    else
                    {
                        if (!success)
                        {
                            // cleanup() does not clear the failed request or the queue before the
                            // loop, because the queue is cleared inside cleanup() itself. The loop
                            // below therefore always runs over an empty queue.
                            cleanup();

                            if (_listener != null)
                            {
                                // moreToSpeak is always false on the error path, since no further
                                // requests will be started.
                                _listener.onSpeakingDone(SKVocalizer.this, false, true, next.context);
                                for (TtsRequest r : _ttsQueue)
                                {
                                    // TODO - should they be assumed false?
                                    _listener.onSpeakingDone(SKVocalizer.this, false, true, r.context);
                                }
                            }
                            _ttsQueue.clear();
                        }
                    }
                }

                @Override
                public void ttsStreamingStarted(String text, Object context, Vocalizer vocalizer)
                {
                    if (_vocalizer != vocalizer)
                    {
                        // dropped the previous instance
                    }
                }

                @Override
                public void ttsStreamingFinished(String text, Object context, Vocalizer vocalizer)
                {
                    if (_vocalizer != vocalizer)
                    {
                        // dropped the previous instance
                    }
                }
            }, next.context);

            _player = new SpeakerPlayerSink(ttsSource.getAudioType());
            _player.connectAudioSource(ttsSource);
            _player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink player)
                {
                    // The check compares the captured copy with the final field, so with this
                    // field it is always true unless the two differ.
                    if (vocalizer == _vocalizer && _listener != null)
                    {
                        _listener.onSpeakingBegin(SKVocalizer.this, next.context);
                    }
                }

                @Override
                public void onStopped(PlayerSink player)
                {
                    if (vocalizer == _vocalizer)
                    {
                        // cleanup also empties the queue, so the pending requests are kept and
                        // restored afterwards for moreToSpeak and the following startNext().
                        LinkedList<TtsRequest> pending = new LinkedList<TtsRequest>(_ttsQueue);
                        cleanup();
                        _ttsQueue.addAll(pending);

                        if (_listener != null)
                        {
                            _listener.onSpeakingDone(SKVocalizer.this, !_ttsQueue.isEmpty(), false, next.context);
                        }

                        startNext();
                    }
                }
            });
        }

    }
}
