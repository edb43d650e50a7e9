package com.ixnotec.speechkit;

/**
 * End-of-speech detection of a recognition: none, or after a short or a long pause.
 */
public enum DetectionType {
    /**
     * Options leave detection null when unset, and the session's default then applies.
     */
    None, Short, Long
}
