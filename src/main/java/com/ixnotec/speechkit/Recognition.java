package com.ixnotec.speechkit;

import java.util.List;

/**
 * The phrases a recognition found, best first.
 */
public interface Recognition {

    /** The best phrase's text, or "" when there is none. */
    String getText();

    /**
     * All phrases, best first; getText is the text of the first one.
     */
    List<RecognizedPhrase> getDetails();
}
