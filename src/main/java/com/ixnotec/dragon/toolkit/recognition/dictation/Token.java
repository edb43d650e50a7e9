package com.ixnotec.dragon.toolkit.recognition.dictation;

import java.util.Hashtable;

/**
 * A recognized word with its timing and confidence.
 */
public interface Token extends EditorItem {

    String getWrittenForm();

    Hashtable<String, String> getSpokenForms();

    long getStartTime();

    long getEndTime();

    double getConfidenceScore();

    /**
     * When true, SentenceImpl.toString puts no space between the previous token and this one.
     */
    boolean hasNoSpaceBeforeDirective();

    /**
     * When true, SentenceImpl.toString puts no space between this token and the next one.
     */
    boolean hasNoSpaceAfterDirective();
}
