package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * Dictated text kept for corrections; toString gives the text.
 */
public interface DictationEditBuffer {
}
