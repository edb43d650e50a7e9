/*
 * Singleton that speaks text by streaming audio from a URL through one MediaPlayer held in a
 * field. play() resolves the language, builds the request URL and calls playAudioUrl(), which
 * swaps in a fresh player, attaches listeners and prepares asynchronously, so sound begins only in
 * the prepared callback. pause(), resume(), cancel() and isPlaying() act on whichever player is
 * current.
 */
package com.youdao.translator.common.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.listeners.OnLoadingViewListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();

    private static AudioPlayer instance = new AudioPlayer();

    /**
     * Whether external storage was mounted when the singleton was created; only read through
     * hasSDCard() and never refreshed.
     */
    private boolean SDCard;

    private MediaPlayer player;

    /**
     * Set by pause() so that resume() restarts only a player that was paused through this class.
     */
    private boolean isPaused = false;

    private AudioPlayer() {
        SDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!SDCard) {
            Log.d(TAG, "SDCard doesn't exist!");
        }
    }

    public static AudioPlayer getInstance() {
        return instance;
    }

    public void playAudioUrl(String url, final OnLoadingViewListener listener,
                             OnCompletionListener completionListener) {
        if (listener != null) {
            listener.showLoadingDialog();
        }
        try {
            // Every request gets a fresh MediaPlayer, so a second call stops the first sound
            // instead of queueing after it.
            updatePlayer();

            player.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resetting returns the player to idle; returning false makes MediaPlayer go
                    // on to call the completion listener, as it does for unhandled errors.
                    mp.reset();
                    return false;
                }
            });
            player.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (listener != null) {
                        listener.dismissLoadingDialog();
                    }
                    player.start();
                }
            });
            player.setOnCompletionListener(completionListener);
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(String content, String lang) {
        this.play(content, lang, null, null);
    }

    public void play(String content, String lang, OnCompletionListener completionListener,
                     OnLoadingViewListener loadingViewListener) {
        // With "auto" the text is classified: English text maps to "eng", Chinese to "chn",
        // anything else keeps "auto".
        if ("auto".equals(lang)) {
            if (LanguageUtils.isEnSent(content)) {
                lang = "eng";
            } else if (LanguageUtils.isCnSent(content)) {
                lang = "chn";
            } else {
                lang = "auto";
            }
        }
        String audioUrl = null;
        try {
            audioUrl = String.format("http://dict.youdao.com/dictvoice?audio=%s&le=%s",
                    URLEncoder.encode(content, "UTF-8"), lang);
            // The stored volume rate is doubled before sending, e.g. a setting of 3 yields rate=6.
            int rate = PreferenceSetting.getInstance().getVolumeRate() * 2;
            audioUrl += "&rate=" + rate;
            // 附加客户端通用信息
            audioUrl += Env.agent().getCommonInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // audioUrl stays null only when UTF-8 encoding throws; then the loading dialog is
        // dismissed instead of playing.
        if (TextUtils.isEmpty(audioUrl)) {
            if (loadingViewListener != null) {
                loadingViewListener.dismissLoadingDialog();
            }
        } else {
            playAudioUrl(audioUrl, loadingViewListener, completionListener);
        }
    }

    /**
     * Releases without stopping first; afterwards the other controls do nothing until the next
     * play call creates a player.
     */
    public void cancel() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void updatePlayer() {
        // Stop only while playing, then reset and release, so the old player's native resources
        // are freed before its replacement is built.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
            player = new MediaPlayer();
        } else {
            player = new MediaPlayer();
        }
    }

    public boolean hasSDCard() {
        return SDCard;
    }

    public boolean isPlaying() {
        if (player != null) {
            try {
                return player.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void pause() {
        if (player != null) {
            try {
                isPaused = true;
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resume() {
        if (player != null && isPaused) {
            isPaused = false;
            player.start();
        }
    }

    private void release() {
        if (player != null) {
            try {
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
