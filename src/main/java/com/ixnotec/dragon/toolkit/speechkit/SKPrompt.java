/*
 * Plays prompts to the user (vibration, synthesized text, audio from a source) behind one start,
 * cancel and done protocol. start stores the listener and runs the subclass's onStart. The
 * subclass calls done when playback ends, which notifies that listener once and clears it. cancel
 * clears the listener before onCancel, so a later done reports nothing. Composite chains prompts
 * by starting each queued prompt with a listener that starts the next, and finishes when the queue
 * runs out.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Vibrator;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * A prompt played to the user (beeps, TTS, etc.)
 */
public abstract class SKPrompt
{
    /********************************* INTERNAL *********************************/
    private Listener _listener;

    /**
     * A listener notified when a prompt is done playing
     */
    interface Listener
    {
        /**
         * Called when a prompt finishes playing
         * 
         * @param sender
         *            The prompt
         */
        void onFinished(SKPrompt sender);
    }

    /**
     * Constructor
     */
    SKPrompt()
    {
    }

    /**
     * Start the prompt
     * 
     * @param listener
     *            the listener notified when the prompt is done playing
     */
    final void start(Listener listener)
    {
        // Only done() or cancel() clears the listener, so a prompt must finish or be cancelled
        // before it can be started again.
        Assert.assertNull(_listener);
        _listener = listener;

        onStart();
    }

    /**
     * Cancel the prompt
     */
    final void cancel()
    {
        // Clearing the listener before onCancel means any done() that arrives during or after
        // cancellation, such as from a player's onStopped, notifies nobody.
        _listener = null;
        onCancel();
    }

    /**
     * Called when the prompt completes playing
     */
    protected final void done()
    {
        // The null check plus the clearing below make a second done(), or a done() after cancel(),
        // do nothing.
        if (_listener != null)
        {
            _listener.onFinished(this);
            _listener = null;
        }
    }

    /**
     * Start playing the prompt
     */
    protected abstract void onStart();

    /**
     * Cancel the prompt
     */
    protected abstract void onCancel();

    /********************************* PUBLIC *********************************/

    /**
     * A prompt that plays sound resources (Does not work yet)
     */
    public static class MediaAudio extends SKPrompt
    {
        /**
         * Constructor
         * 
         * @param audioFile
         *            The audio file to play
         */
        public MediaAudio(AssetFileDescriptor audioFile)
        {
        }

        @Override
        protected void onStart()
        {
            Logger.error(this, "Audio prompts not implemented");
            // Completion is reported at once, so a Composite holding this prompt moves on to its
            // next prompt instead of waiting.
            done();
        }

        @Override
        protected void onCancel()
        {
        }
    }

    /**
     * A prompt that plays audio from an audio source
     */
    public static class SourceAudio extends SKPrompt
    {
        private final AudioSource<AudioChunk> _source;
        private PlayerSink _player;

        /**
         * Constructor
         * 
         * @param source
         *            The audio source to play
         */
        public SourceAudio(AudioSource<AudioChunk> source)
        {
            _source = source;
        }

        @Override
        protected void onStart()
        {
            // A new player is built on each start, typed by the source's audio type. Its onStopped
            // clears the field and reports completion.
            _player = new SpeakerPlayerSink(_source.getAudioType());
            _player.connectAudioSource(_source);
            _player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink player)
                {
                }

                @Override
                public void onStopped(PlayerSink player)
                {
                    _player = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel()
        {
            // A null player means the prompt never started or its player already stopped, so there
            // is no source to detach.
            if (_player != null)
            {
                _player.disconnectAudioSource();
                _player = null;
            }
        }
    }

    /**
     * A prompt that uses the vocalizer to play a text
     */
    static class VocalizerAudio extends SKPrompt
    {
        private final Vocalizer _vocalizer;
        private final String _text;
        private PlayerSink _player;

        /**
         * Constructor
         * 
         * @param text
         *            The text for the TTS
         */
        VocalizerAudio(Vocalizer vocalizer, String text)
        {
            _vocalizer = vocalizer;
            _text = text;
        }

        @Override
        protected void onStart()
        {
            // Speech is synthesized anew on every start, without a TTS listener or context, and is
            // played through its own speaker sink.
            AudioSource<AudioChunk> ttsSource = _vocalizer.generateTts(_text, null, null);
            _player = new SpeakerPlayerSink(ttsSource.getAudioType());
            _player.connectAudioSource(ttsSource);
            _player.startPlaying(new PlayerSink.Listener()
            {

                @Override
                public void onStarted(PlayerSink player)
                {
                }

                @Override
                public void onStopped(PlayerSink player)
                {
                    _player = null;
                    done();
                }

            });
        }

        @Override
        protected void onCancel()
        {
            if (_player != null)
            {
                _player.disconnectAudioSource();
                _player = null;
            }
        }
    }

    /**
     * A system prompt that vibrates the phone
     */
    public static class Vibrate extends SKPrompt
    {
        private Vibrator _vibrateService;
        private final int _duration;
        private Handler _doneHandler;
        private Runnable _doneRunnable;

        /**
         * Constructor
         * 
         * @param context
         *            The application context
         */
        public Vibrate(Context context, int duration)
        {
            // getSystemService can return null. onStart checks for this and finishes immediately
            // instead of vibrating.
            _vibrateService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            _duration = duration;
        }

        @Override
        protected void onStart()
        {
            if (_vibrateService == null)
            {
                Logger.error(this, "Unable to get vibrator service");
                done();
            }
            else
            {
                // vibrate takes milliseconds, and the same value delays the completion callback.
                // For example, 500 vibrates for 500 ms and calls done about 500 ms later.
                _vibrateService.vibrate(_duration);

                // new Handler() binds to the calling thread's Looper, so onStart needs a thread
                // with a Looper, and done() runs on that thread.
                _doneHandler = new Handler();
                _doneRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _doneHandler = null;
                        _doneRunnable = null;
                        done();
                    }

                };
                _doneHandler.postDelayed(_doneRunnable, _duration);
            }
        }

        @Override
        protected void onCancel()
        {
            if (_vibrateService != null)
            {
                _vibrateService.cancel();
                // Because the service reference is dropped, starting this instance again takes the
                // null branch of onStart, which logs an error and finishes at once.
                _vibrateService = null;
            }

            if (_doneHandler != null)
            {
                // Removing the pending runnable stops the delayed done() from firing after
                // cancellation.
                _doneHandler.removeCallbacks(_doneRunnable);
                _doneHandler = null;
                _doneRunnable = null;
            }
        }
    }

    /**
     * A prompt composed of multiple prompts
     */
    public static class Composite extends SKPrompt
    {
        /**
         * The queue is consumed as the prompts play: each startNext removes the head. A prompt
         * added while the composite is running joins the remaining sequence.
         */
        private final LinkedList<SKPrompt> _prompts = new LinkedList<SKPrompt>();

        private SKPrompt _current;

        /**
         * Constructor
         */
        public Composite()
        {
        }

        /**
         * Add a prompt to the composite
         * 
         * @param prompt
         *            The prompt to add
         */
        public void addPrompt(SKPrompt prompt)
        {
            _prompts.add(prompt);
        }

        @Override
        protected void onStart()
        {
            if (_prompts.isEmpty())
            {
                Logger.warn(this, "Composite prompt is empty");
                done();
            }
            else
            {
                startNext();
            }
        }

        @Override
        protected void onCancel()
        {
            // The queue is emptied before the current prompt is cancelled. Cancelling clears the
            // child's listener, so its onFinished can never start another prompt.
            _prompts.clear();

            if (_current != null)
            {
                _current.cancel();
                _current = null;
            }
        }

        private void startNext()
        {
            // remove() throws on an empty list, so both callers check isEmpty first.
            _current = _prompts.remove();

            // With prompts A, B and C, A's completion starts B and B's starts C. C's completion
            // finds the queue empty and calls done.
            _current.start(new Listener()
            {
                @Override
                public void onFinished(SKPrompt sender)
                {
                    _current = null;

                    if (_prompts.isEmpty())
                    {
                        done();
                    }
                    else
                    {
                        startNext();
                    }
                }
            });
        }

    }
}
