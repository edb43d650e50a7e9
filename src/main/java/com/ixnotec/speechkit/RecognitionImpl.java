/*
 * Keeps the recognised phrases in a public list that starts empty, so a new recognition has no
 * phrases.
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;
import java.util.List;

class RecognitionImpl implements Recognition {

    public List<RecognizedPhrase> details = new ArrayList<RecognizedPhrase>();

    @Override
    public String getText() {
        // The first phrase counts as the best, so its text is returned; with no phrases the text
        // is "" and never null.
        return details.isEmpty() ? "" : details.get(0).getText();
    }

    @Override
    public List<RecognizedPhrase> getDetails() {
        return details;
    }
}
