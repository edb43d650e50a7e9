/*
 * A phrase is itself the list of its words, inherited from ArrayList, with its text and confidence
 * held in public fields.
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;

class RecognizedPhraseImpl extends ArrayList<RecognizedWord> implements RecognizedPhrase {

    private static final long serialVersionUID = 1L;

    public String text;
    public double confidence;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }
}
