/*
 * An image view that acts as a play/stop toggle for pronunciation. One of the setVoiceInfo
 * overloads or setSpeechInfo sets what is spoken. A click plays or stops depending on isPlaying.
 * Starting asks the hosting BaseActivity to stop its last registered sound, registers this view
 * instead, swaps in an animated icon and hands off to Pronouncer. The completion listener resets
 * the view through post.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.listeners.OnLoadingViewListener;

/**
 * Custom view used to pronounce.
 */
public class TrumpetSoundView extends AppCompatImageView {

    private String text;
    /**
     * isPlaying is true from a successful start until stopPlaying, and decides what a click does.
     */
    private boolean isOri, isPlaying = false;
    private String lang;
    private String speech;
    private MediaPlayer.OnCompletionListener completionListener;
    private OnClickListener clickListener;
    private OnLoadingViewListener loadingListener;

    public TrumpetSoundView(Context context) {
        super(context);
        init();
    }

    public TrumpetSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrumpetSoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageResource(R.drawable.trans_small_trumpet_selector);
        // The listener is kept in a field so performDefaultClickListener can run it directly.
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        };
        setOnClickListener(clickListener);
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // post runs the reset on the view's message queue. The isPlaying check skips it if
                // playback was already stopped.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaying) {
                            stopPlaying();
                        }
                    }
                });
            }
        };
    }

    /**
     * Source priority: a non-null speech always wins, and an empty speech does nothing at all, not
     * even a toast. Otherwise text is needed: a non-null lang selects the language-based TTS call,
     * else the isOri variant. Empty text only toasts.
     */
    private synchronized void startPlaying() {
        // Stops the sound the host activity last registered before this view registers itself.
        stopLastSoundPlaying();
        if (speech != null) {
            if (!speech.equals("")) {
                isPlaying = true;
                setImageResource(R.drawable.play_voice_trumpet);
                ((Animatable) getDrawable()).start();
                setLastSoundView();
                Pronouncer.getInstance().asyncPronounceWord(speech, completionListener);
            }
        } else {
            if (!TextUtils.isEmpty(text)) {
                isPlaying = true;
                setImageResource(R.drawable.play_voice_trumpet);
                ((Animatable) getDrawable()).start();
                setLastSoundView();
                if (lang != null) {
                    Pronouncer.callTTS(getContext(), text, lang, loadingListener, completionListener);
                } else {
                    Pronouncer.callTTS(getContext(), isOri, text, loadingListener, completionListener);
                }
            } else {
                Toaster.toast(getContext(), "Error occurred when playing sound.");
            }
        }
    }

    private void stopLastSoundPlaying() {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).stopLastSoundPlaying();
        }
    }

    private void setLastSoundView() {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).setLastSoundView(this);
        }
    }

    /**
     * Always restores the idle icon, but cancels TTS only when this view was playing.
     */
    public synchronized void stopPlaying() {
        if (!isPlaying) {
            setImageResource(R.drawable.trans_small_trumpet_selector);
        } else {
            isPlaying = false;
            Pronouncer.cancelTTS();
            setImageResource(R.drawable.trans_small_trumpet_selector);
        }
    }

    /**
     * Clears lang and speech so that startPlaying takes the isOri TTS path.
     */
    public void setVoiceInfo(String text, boolean isOri) {
        this.text = text;
        this.isOri = isOri;
        this.lang = null;
        this.speech = null;
    }

    /**
     * As setVoiceInfo(text, isOri), with the listener that shows loading while the sound is
     * fetched.
     */
    public void setVoiceInfo(String text, boolean isOri, OnLoadingViewListener listener) {
        setVoiceInfo(text, isOri);
        this.loadingListener = listener;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Clears speech but keeps isOri and any loading listener set by an earlier call.
     */
    public void setVoiceInfo(String text, String lang) {
        this.text = text;
        this.lang = lang;
        this.speech = null;
    }

    public void setVoiceInfo(String text, String lang, OnLoadingViewListener listener) {
        setVoiceInfo(text, lang);
        this.loadingListener = listener;
    }

    public void setSpeechInfo(String speech) {
        // Does not clear text or lang, but a non-null speech takes precedence over them.
        this.speech = speech;
    }

    public void performDefaultClickListener() {
        // Simulates a tap only when the network is available; otherwise nothing happens.
        if (NetworkUtils.checkNetworkAvailable()) {
            clickListener.onClick(this);
        }
    }

}
