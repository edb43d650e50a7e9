package com.ixnotec.speechkit;

/**
 * An error of the audio recording or playback.
 */
public class AudioException extends TransactionException {

    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }
}
