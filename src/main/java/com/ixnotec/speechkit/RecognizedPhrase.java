package com.ixnotec.speechkit;

import java.util.List;

/**
 * One recognised phrase: its words, its text and its confidence.
 */
public interface RecognizedPhrase extends List<RecognizedWord> {

    String getText();

    /**
     * Confidence of the whole phrase; each of its words carries its own confidence as well.
     */
    double getConfidence();
}
