package com.ixnotec.speechkit;

/**
 * This class specifies the language for a recognition transaction.
 */
public class Language {
    /**
     * Passed to the server as-is via toString, so the string must be in the form the service
     * expects.
     */
    private String languageString;

    public Language(String language) {
        languageString = language;
    }

    public String toString() {
        return languageString;
    }
}
