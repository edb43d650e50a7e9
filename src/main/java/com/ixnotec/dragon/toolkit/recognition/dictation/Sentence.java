package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * One recognized sentence: a list of tokens with a confidence. toString gives its text.
 */
public interface Sentence {

    int size();

    Token tokenAt(int index);

    double getConfidenceScore();
}
