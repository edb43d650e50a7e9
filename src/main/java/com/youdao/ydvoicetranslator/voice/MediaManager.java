/*
 * Keeps a single MediaPlayer behind a lazily made singleton, so starting any sound first stops and
 * releases the previous one. Both public start methods go through play. play builds a fresh
 * player, starts it from the prepared callback and wraps the caller's three listeners. An error
 * reported by the player or thrown while setting the source releases the player and reaches the
 * caller's error listener. isPlaying and stopPlaying read and clear the same mPlayer field.
 */
package com.youdao.ydvoicetranslator.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one audio at a time: a saved translation file or an audio URL.
 */
public class MediaManager {

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static MediaManager sInstance;

    /**
     * The one current player. It is null after stopPlaying, and play replaces it each time.
     */
    private MediaPlayer mPlayer;

    public static synchronized MediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaManager();
        }
        return sInstance;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            // stop() is called only while playing. release() then frees the player in any state,
            // and clearing the field makes isPlaying false.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * A path that is missing (the speech download failed) or can't be played ends in onError.
     */
    public void startPlaying(String path, MediaPlayer.OnPreparedListener onPrepared,
                             MediaPlayer.OnCompletionListener onCompletion,
                             MediaPlayer.OnErrorListener onError) {
        play(path, onPrepared, onCompletion, onError);
    }

    public void startPlayingNetAudio(String url, MediaPlayer.OnPreparedListener onPrepared,
                                     MediaPlayer.OnCompletionListener onCompletion,
                                     MediaPlayer.OnErrorListener onError) {
        // setDataSource(String) accepts a URL as well as a file path, so network audio takes the
        // same path as local files.
        play(url, onPrepared, onCompletion, onError);
    }

    private void play(String source, final MediaPlayer.OnPreparedListener onPrepared,
                      final MediaPlayer.OnCompletionListener onCompletion,
                      final MediaPlayer.OnErrorListener onError) {
        // Releases any earlier player first, so that only one sound plays at a time.
        stopPlaying();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepareAsync returns before the player is ready, so playback starts here. The
                // caller's listener runs after start.
                mp.start();
                if (onPrepared != null) {
                    onPrepared.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletion != null) {
                    onCompletion.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The field is cleared only if the failing player is still the current one. A late
                // error from an older player leaves a newer player untouched.
                if (mPlayer == mp) {
                    stopPlaying();
                }
                // Returning true marks the error as handled, so MediaPlayer then skips
                // onCompletion. With no listener, the error counts as handled.
                return onError == null || onError.onError(mp, what, extra);
            }
        });
        try {
            // A null source is routed into the same catch block as a failed setDataSource.
            if (source == null) {
                throw new IllegalArgumentException("no audio");
            }
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlaying();
            if (onError != null) {
                // Called directly with MEDIA_ERROR_UNKNOWN and extra 0. The player passed here has
                // already been released.
                onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }
}
