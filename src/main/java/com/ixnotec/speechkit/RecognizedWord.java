package com.ixnotec.speechkit;

/**
 * One recognised word, with its times in the audio and its spacing directives.
 */
public interface RecognizedWord {

    String getText();

    long getStartTime();

    long getEndTime();

    /**
     * When true, the word is joined to its neighbour on that side without a space.
     */
    boolean hasNoSpaceBefore();

    boolean hasNoSpaceAfter();

    double getConfidence();
}
