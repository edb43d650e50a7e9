package com.ixnotec.speechkit;

/**
 * Plays Audio in the order it is enqueued, once play() has been called.
 */
public interface AudioPlayer {

    void play();

    void enqueue(Audio audio);

    void setListener(Listener listener);

    interface Listener {

        void onBeginPlaying(AudioPlayer player, Audio audio);

        void onFinishedPlaying(AudioPlayer player, Audio audio);
    }
}
